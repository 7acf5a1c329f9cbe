/* All code of this file is excluded from coverage. */
#pragma CTC SKIP
int skipped(int value) {
	if (value > 0) {
		return 1;
	}
	while (value < 0) {
		value++;
	}
	return 0;
}
#pragma CTC ENDSKIP
