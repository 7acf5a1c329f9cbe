package org.jacoco.core.internal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Tests the class id that {@link ClassIdReader} and {@link ClassIdVisitor} compute. */
public class ClassIdReaderTest {

	/** The id is the same for the same code, and changes when a method's code changes. */
	@Test
	public void testIdIsStableAndFollowsCode() {
		long id = computeId(createClass(1000, "foo"));
		assertEquals(id, computeId(createClass(1000, "foo")));
		// Only the SIPUSH operand differs, so the id must depend on instruction operands and not
		// on opcodes alone.
		assertNotEquals(id, computeId(createClass(2000, "foo")));
		// Only the name of the called method differs, so names referenced by instructions feed the
		// id too.
		assertNotEquals(id, computeId(createClass(1000, "bar")));
	}

	/** Class files of the running Java version (61 and later) are read. */
	@Test
	public void testCurrentClassFileIsRead() throws Exception {
		// The resource name is resolved relative to this class's package.
		byte[] bytes = ClassIdReaderTest.class.getResourceAsStream("ClassIdReaderTest.class").readAllBytes();
		assertNotEquals(0L, computeId(bytes));
	}

	/** Computes the id of a class as the JaCoCo integration does: reader and visitor over its bytes. */
	private static long computeId(byte[] bytes) {
		ClassIdReader reader = new ClassIdReader(bytes);
		ClassIdVisitor visitor = new ClassIdVisitor(reader, bytes);
		// Flags 0 asks for a full parse, code and debug information included.
		reader.accept(visitor, 0);
		return visitor.checksum;
	}

	/**
	 * Creates a class whose method calls the given static method, then returns the given value or
	 * zero, depending on its argument.
	 */
	private static byte[] createClass(int value, String callee) {
		// COMPUTE_FRAMES computes max stack, max locals and stack map frames, so the zeros passed
		// to visitMaxs are ignored.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "sample/Sample", null, "java/lang/Object", null);
		MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "value", "(Z)I",
				null, null);
		method.visitCode();
		method.visitMethodInsn(Opcodes.INVOKESTATIC, "sample/Sample", callee, "()V", false);
		Label otherwise = new Label();
		method.visitVarInsn(Opcodes.ILOAD, 0);
		method.visitJumpInsn(Opcodes.IFEQ, otherwise);
		// SIPUSH takes a signed 16-bit operand, -32768 to 32767; 1000 and 2000 both fit.
		method.visitIntInsn(Opcodes.SIPUSH, value);
		method.visitInsn(Opcodes.IRETURN);
		method.visitLabel(otherwise);
		method.visitInsn(Opcodes.ICONST_0);
		method.visitInsn(Opcodes.IRETURN);
		method.visitMaxs(0, 0);
		method.visitEnd();
		writer.visitEnd();
		return writer.toByteArray();
	}
}
