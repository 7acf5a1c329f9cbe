package com.melnevo.ui.user.avatar;

import com.melnevo.ui.BundleContext;
import com.melnevo.ui.EMelnevoPerspective;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service that takes either an image multipart (via POST) and lets you set and crop users avatars or just returns the
 * avatar image for the user (via GET). This will consume messages that start with avatars/ as targets.
 */
@ASolmeRioServiceDoc(description = "Service for getting and setting user avatars.")
@ASolmeRioService(id = "avatars/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "byte[]|AvatarData", description = "If the accept header is set and "
				+ "requests JSON or XML, the AvatarData for the user after the slash will be returned. Otherwise, returns the image file that "
				+ "serves as the avatar for the user after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success'", description = "Tries to set new crop dimensions for the avatar of the "
				+ "user given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "A redirect to the user's profile edit page.", description = "Uploads the image file given in the "
				+ "multipart called '" + UserAvatarService.AVATAR_PARAMETER + "' as the avatar of the user after the slash.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_PARAMETER, methods = EHttpMethod.POST, required = true, description = "A multi-part parameter that "
				+ "must contain the binary data of the uploaded image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.REDIRECT_FLAG_PARAMETER, required = false, methods = EHttpMethod.POST, description = "If set to true, forces a "
				+ "redirect to the admin user edit page, otherwise the redirect will be to the normal user edit page."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.SIZE_PARAMETER, methods = EHttpMethod.GET, required = true, description = "Controls how big the image will be at "
				+ "least. If it is not passed, the original image will be returned."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_SIZE_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the size of the crop "
				+ "that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_X_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the x offset of the "
				+ "crop that is being cut out of the avatar image."),
		@ASolmeRioServiceParameterDoc(name = UserAvatarService.AVATAR_OFFSET_Y_PARAMETER, required = true, methods = EHttpMethod.PUT, description = "Controls the y offset of the "
				+ "crop that is being cut out of the avatar image.") })
public class UserAvatarService extends SolmeRioServiceBase implements ICacheableService {

    /** Parameter that tells the service to redirect to the admin user page instead of the user edit page. */
    protected static final String REDIRECT_FLAG_PARAMETER = "redirectToAdminPage";

    /** The parameter to pass to select a different size and to signify that we really want an image. */
    protected static final String SIZE_PARAMETER = "size";

    /** The parameter in which to pass images to be converted as avatars. */
    protected static final String AVATAR_PARAMETER = "avatar";

    /** The parameter that specifies the x offset of the cropping to crop the avatar. */
    protected static final String AVATAR_OFFSET_X_PARAMETER = "avatarOffsetX";

    /** The parameter that specifies the y offset of the cropping to crop the avatar. */
    protected static final String AVATAR_OFFSET_Y_PARAMETER = "avatarOffsetY";

    /** The parameter that specifies the size of the cropping to crop the avatar. */
    protected static final String AVATAR_SIZE_PARAMETER = "avatarSize";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
        UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
        AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);
        // The target is the part of the path after "avatars/", taken as the username.
        String username = query.getTarget();
        if (username.isEmpty()) {
            throw new ServiceNotFoundException("No username given");
        }

        User user = userIndex.getValue(username);
        if (user == null) {
            // Image requests for unknown users still get the default picture so that pages can
            // show an avatar for any name; data and write requests fail instead.
            if (query.getMethod() == EHttpMethod.GET && !isQueryForAvatarData(query)) {
                return new HttpResult(EMimeType.JPEG, getDefaultAvatar(getAvatarSize(query)));
            }

            throw new ServiceNotFoundException("No valid username given");
        }

        AvatarData avatarData = avatarIndex.getAvatarData(username);
        // A user who never had an avatar stored starts with empty avatar data.
        if (avatarData == null) {
            avatarData = new AvatarData(username);
        }
        return handleQuery(query, userIndex, avatarIndex, user, avatarData);
    }

    private HttpResult handleQuery(HttpQuery query, UserIndex userIndex, AvatarIndex avatarIndex, User user,
                                   AvatarData avatarData) throws StorageException, ServiceException {
        switch (query.getMethod()) {
            case GET:
                if (isQueryForAvatarData(query)) {
                    return serializeObjectToHttp(avatarData, query);
                }

                return processGetImageRequest(query, avatarData, avatarIndex);
            case PUT:
                // Only callers allowed to edit this user may change the crop or the image.
                getPermissions().checkUserEdit(getUser(), user);
                return processPutRequest(query, avatarData, avatarIndex);
            case POST:
                getPermissions().checkUserEdit(getUser(), user);
                return processPostRequest(query, user, avatarData, avatarIndex, userIndex);
            default:
                throw new MethodNotSupportedException(query);
        }
    }

    private HttpResult processPutRequest(HttpQuery query, AvatarData avatarData, AvatarIndex avatarIndex)
            throws BadRequestException, StorageException, InternalServiceException {
        // Without a size the crop gets width and height -1, which fitCropDimensions raises to
        // MAX_SIZE once an image exists.
        int size = query.getIntParameter(AVATAR_SIZE_PARAMETER, -1);
        Rectangle cropDimensions = new Rectangle(query.getIntParameter(AVATAR_OFFSET_X_PARAMETER, 0),
                query.getIntParameter(AVATAR_OFFSET_Y_PARAMETER, 0), size, size);

        try {
            updateCropDimensions(avatarData, avatarIndex, cropDimensions);
        } catch (IOException e) {
            throw new InternalServiceException("Unable to regenerate avatar thumbnails", e);
        }

        return SUCCESS;
    }

    /** Updates the crop dimensions in the avatar based on a request. */
    /* package */void updateCropDimensions(AvatarData avatarData, AvatarIndex avatarIndex, Rectangle cropDimensions)
            throws StorageException, IOException {
        avatarData.changeCropDimensions(cropDimensions, avatarIndex);
        // Stored again after the change; when there is no original image yet, the unchanged data
        // is written back.
        avatarIndex.putAvatarData(avatarData);
    }

    /** Returns whether the given query requests the serialized avatar data instead of an image. */
    private static boolean isQueryForAvatarData(HttpQuery query) {
        // An explicit size always means an image is wanted, even when the Accept header lists JSON
        // or XML.
        if (query.getParameters().containsKey(SIZE_PARAMETER)) {
            // If an image size is specified, we do not want the serialized avatar data
            return false;
        }
        return query.getAcceptedTypes().contains(EMimeType.XML) || query.getAcceptedTypes().contains(EMimeType.JSON);
    }

    /** Processes the upload of an image and updates avatar for the given user. */
    private HttpResult processPostRequest(HttpQuery query, User user, AvatarData avatarData, AvatarIndex avatarIndex,
                                          UserIndex userIndex) throws StorageException, ServiceException {
        getPermissions().checkUserEdit(getUser(), user);
        // The multipart name "avatar" equals AVATAR_PARAMETER.
        byte[] avatarPicture = HttpRequestUtils.getFirstValueOfMultipartDataForParameter("avatar", query).asByteArray();
        if (avatarPicture == null || avatarPicture.length == 0) {
            throw new InternalServiceException("No valid image file upload given");
        }

        try {
            updateThumbnail(avatarData, avatarIndex, avatarPicture);
            // Once an image is uploaded, the user no longer uses Gravatar, and the user record is
            // saved to keep that choice.
            user.setUsesGravatar(false);
            userIndex.setValue(user);
        } catch (IOException e) {
            throw new InternalServiceException("Unable to generate avatar thumbnails.", e);
        }

        PairList<String, String> arguments = new PairList<>();
        arguments.add("username", user.getUsername());
        String redirectTarget = EMelnevoPerspective.USER.createLink("edit", arguments);
        String redirectFlagValue = HttpRequestUtils.getFirstValueOfMultipartDataForParameterAsString(
                REDIRECT_FLAG_PARAMETER, query);
        // Anything other than "true" (ignoring case), or no flag at all, leads to the normal user edit page.
        boolean redirectFlag = Boolean.parseBoolean(redirectFlagValue);
        if (redirectFlag) {
            arguments.add("action", "show");
            // The admin link also carries the username along with the "show" action.
            redirectTarget = EMelnevoPerspective.ADMIN.createLink("users", arguments);
        }

        // The redirect applies only to interactive requests.
        return redirectIfInteractive(query, redirectTarget);
    }

    /** Updates the thumbnail of the avatar data object. */
    /* package */void updateThumbnail(AvatarData avatarData, AvatarIndex avatarIndex, byte[] avatarPicture)
            throws IOException, StorageException {
        avatarData.changeImage(avatarPicture, avatarIndex);
        avatarIndex.putAvatarData(avatarData);
    }

    /** Processes get requests for image data. */
    private static HttpResult processGetImageRequest(HttpQuery query, AvatarData avatarData, AvatarIndex avatarIndex)
            throws ServiceException, StorageException {
        byte[] image = getImage(avatarIndex, avatarData.getUsername(), getAvatarSize(query));
        return new HttpResult(EMimeType.JPEG, image);
    }

    /** Returns the size of the requested avatar image or throws if the size is not valid. */
    private static EAvatarSize getAvatarSize(HttpQuery query) throws InternalServiceException {
        String size = query.getStringParameter(SIZE_PARAMETER);
        // A missing size means the original image; an unknown size name yields null and is rejected here.
        if (size == null) {
            return EAvatarSize.ORIGINAL;
        }
        EAvatarSize result = EnumUtils.valueOfIgnoreCase(EAvatarSize.class, size);
        if (result == null) {
            throw new InternalServiceException("Invalid size given: " + size);
        }
        return result;
    }

    /** Returns the image of a the requested size of the user with the given username or the default avatar. */
    private static byte[] getImage(AvatarIndex avatarIndex, String username, EAvatarSize size)
            throws InternalServiceException, StorageException {
        byte[] image = avatarIndex.getImage(username, size);
        if (image != null) {
            return image;
        }
        // Falls back to the default picture when nothing is stored for this user and size.
        return getDefaultAvatar(size);
    }

    /** Returns the default avatar in the requested size or null if the bundle context is not initialized. */
    private static byte[] getDefaultAvatar(EAvatarSize size) throws InternalServiceException {
        BundleContext bundleContext = BundleContext.getInstance();
        if (bundleContext == null) {
            // Callers pass this null on as the response body or into the hash.
            return null;
        }

        // There is no default picture at original size, so the large one is served instead; the
        // resource name is built from the lowercase size name.
        if (size == null || size == EAvatarSize.ORIGINAL) {
            size = EAvatarSize.LARGE;
        }
        String sizeName = size.name().toLowerCase();

        InputStream stream;
        try {
            stream = bundleContext.getResourceManager()
                    .getResourceAsStream("images/default_avatar_" + sizeName + ".png");
        } catch (FileNotFoundException e) {
            throw new InternalServiceException("Could not locate default avatar", e);
        }

        try {
            return FileSystemUtils.readStreamBinary(stream);
        } catch (IOException e) {
            throw new InternalServiceException("Failed to read default avatar", e);
        } finally {
            // Closed in every case, including read failures.
            FileSystemUtils.close(stream);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String generateContentHash(HttpQuery query) throws ServiceException, StorageException {
        // JSON/XML data responses and write methods are never hashed, so they are not cached by
        // content.
        if (query.getMethod() != EHttpMethod.GET || isQueryForAvatarData(query)) {
            // Only image requests get a content hash
            return null;
        }

        AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class, null);
        byte[] imageData = getImage(avatarIndex, query.getTarget(), getAvatarSize(query));
        // The hash covers the exact bytes served, including the default avatar, so any change of
        // image or crop yields a new hash.
        return Digester.createMD5Digest(imageData);
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxCacheSeconds(HttpQuery query) {
        // Zero seconds, so clients must revalidate each time; the content hash lets them reuse
        // unchanged images.
        return 0;
    }
}
