/*
 * Computes a CRC64 checksum over a class from the events its ClassIdReader delivers. The
 * constructor seeds the shared checksum field with the class, superclass and interface names. Each
 * visited method then gets an anonymous visitor that passes every event to a LabelFlowAnalyzer and
 * then folds the instruction's opcode and operands into that same field, so event order matters.
 * Labels enter as offsets looked up in the reader, so the reader must be the one driving this
 * visitor.
 */
package org.jacoco.core.internal.data;

import org.jacoco.core.internal.flow.LabelFlowAnalyzer;
import org.jacoco.core.internal.flow.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class ClassIdVisitor extends ClassVisitor {
	long checksum;
	ClassIdReader reader;
	byte[] data;
	boolean logging = false;

	public ClassIdVisitor(ClassIdReader reader, byte[] data) {
		super(Opcodes.ASM7);
		this.checksum = 0L;
		this.reader = reader;
		this.data = data;
		this.checksum = CRC64.update(this.checksum, reader.getClassName());
		// A missing superclass adds a single zero byte, so its absence still moves the checksum.
		if (reader.getSuperName() != null) {
			this.checksum = CRC64.update(this.checksum, reader.getSuperName());
		} else {
			this.checksum = CRC64.update(this.checksum, (byte) 0);
		}
		if (reader.getInterfaces() != null) {
			for (String interfaceName : reader.getInterfaces()) {
				this.checksum = CRC64.update(this.checksum, interfaceName);
			}
		}
	}

	private int getLabelOffset(Label l) {
		return reader.getLabelOffset(l);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// Only the instruction stream is hashed here; the access flags, name, descriptor,
		// signature and exceptions are not added. Each override calls super first, so the analyzer
		// sees an event before the checksum changes.
		return new MethodVisitor(api, new LabelFlowAnalyzer()) {
			@Override
			public void visitTryCatchBlock(Label start, Label end,
					Label handler, String type) {
				super.visitTryCatchBlock(start, end, handler, type);
				// Labels enter as offsets because Label objects differ each time a class is read.
				// A null type marks a handler for any exception, and then no type string is added.
				checksum = CRC64.update(checksum, getLabelOffset(start));
				checksum = CRC64.update(checksum, getLabelOffset(end));
				checksum = CRC64.update(checksum, getLabelOffset(handler));
				if (type != null) {
					checksum = CRC64.update(checksum, type);
				}
			}

			@Override
			public void visitInsn(int opcode) {
				super.visitInsn(opcode);
				checksum = CRC64.update(checksum, (byte) opcode);
			}

			@Override
			public void visitIntInsn(int opcode, int operand) {
				super.visitIntInsn(opcode, operand);
				checksum = CRC64.update(checksum, (byte) opcode);
				// The cast keeps only the low 8 bits, enough for BIPUSH. For SIPUSH 300 (0x012C)
				// this adds 0x2C, and the next step adds 0x01.
				checksum = CRC64.update(checksum, (byte) operand);
				// SIPUSH carries a two-byte operand
				if (opcode == Opcodes.SIPUSH) {
					checksum = CRC64.update(checksum, (byte) (operand >> 8));
				}
			}

			@Override
			public void visitVarInsn(int opcode, int var) {
				super.visitVarInsn(opcode, var);
				checksum = CRC64.update(checksum, (byte) opcode);
				// Only the low 8 bits of the local index are added, so index 257 contributes the
				// same byte as index 1.
				checksum = CRC64.update(checksum, (byte) var);
			}

			@Override
			public void visitTypeInsn(int opcode, String type) {
				super.visitTypeInsn(opcode, type);
				checksum = CRC64.update(checksum, (byte) opcode);
				checksum = CRC64.update(checksum, type);
			}

			@Override
			public void visitFieldInsn(int opcode, String owner, String name,
					String desc) {
				super.visitFieldInsn(opcode, owner, name, desc);
				checksum = CRC64.update(checksum, (byte) opcode);
				checksum = CRC64.update(checksum, owner);
				checksum = CRC64.update(checksum, name);
				checksum = CRC64.update(checksum, desc);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name,
					String desc, boolean isInterface) {
				super.visitMethodInsn(opcode, owner, name, desc, isInterface);
				checksum = CRC64.update(checksum, (byte) opcode);
				checksum = CRC64.update(checksum, owner);
				checksum = CRC64.update(checksum, name);
				checksum = CRC64.update(checksum, desc);
			}

			@Override
			public void visitInvokeDynamicInsn(String name, String desc, Handle bsmh,
					Object... bsmArgs) {
				super.visitInvokeDynamicInsn(name, desc, bsmh, bsmArgs);
				// Bootstrap arguments go through processConstant, which throws for any type it
				// does not handle.
				checksum = CRC64.update(checksum, (byte) Opcodes.INVOKEDYNAMIC);
				checksum = CRC64.update(checksum, name);
				checksum = CRC64.update(checksum, desc);
				checksum = CRC64.update(checksum, bsmh.toString());
				for (Object arg : bsmArgs) {
					processConstant(arg);
				}
			}

			@Override
			public void visitJumpInsn(int opcode, Label label) {
				super.visitJumpInsn(opcode, label);
				checksum = CRC64.update(checksum, (byte) opcode);
				checksum = CRC64.update(checksum, getLabelOffset(label));
			}

			private void processConstant(Object cst) {
				// The class name goes in first so that equal bits of different types differ. For
				// example, Integer 1065353216 and Float 1.0f both give 0x3F800000 but follow
				// different names.
				checksum = CRC64.update(checksum, cst.getClass().getName());
				if (cst instanceof Integer) {
					checksum = CRC64.update(checksum, (int) cst);
				} else if (cst instanceof Float) {
					float value = (Float) cst;
					checksum = CRC64.update(checksum,
							Float.floatToIntBits(value));
				} else if (cst instanceof Long) {
					long value = (Long) cst;
					// A long goes in as two ints, low half first; for 0x100000002L that is 2, then
					// 1.
					checksum = CRC64.update(checksum, (int) value);
					checksum = CRC64.update(checksum, (int) (value >> 32));
				} else if (cst instanceof Double) {
					double value = (Double) cst;
					// Bit patterns are hashed rather than values, and doubleToLongBits maps every
					// NaN to one pattern.
					long bits = Double.doubleToLongBits(value);
					checksum = CRC64.update(checksum, (int) (bits));
					checksum = CRC64.update(checksum, (int) (bits >> 32));
				} else if (cst instanceof String) {
					checksum = CRC64.update(checksum, (String) cst);
				} else if (cst instanceof Type) {
					// Only object, array and method types are accepted; any other sort throws.
					int s = ((Type) cst).getSort();
					if (s == 10) { // Object
						String descriptor = ((Type) cst).getDescriptor();
						checksum = CRC64.update(checksum, descriptor);
					} else if (s == 9) { // Array
						String descriptor = ((Type) cst).getDescriptor();
						checksum = CRC64.update(checksum, descriptor);
					} else if (s == 11) { // Method
						String descriptor = ((Type) cst).getDescriptor();
						checksum = CRC64.update(checksum, descriptor);
					} else {
						throw new UnsupportedOperationException(
								"Unknown load constant of type " + cst);
					}
				} else if (cst instanceof Handle) {
					checksum = CRC64.update(checksum, ((Handle) cst).toString());
				} else if (cst instanceof ConstantDynamic) {
					// The exception propagates out of the visit, so no checksum is produced for
					// the class.
					throw new UnsupportedOperationException(
							"Unknown constant type " + cst.getClass());
				} else {
					throw new UnsupportedOperationException(
							"Unknown constant type " + cst.getClass());
				}
			}

			@Override
			public void visitLdcInsn(Object cst) {
				super.visitLdcInsn(cst);
				// ASM reports LDC, LDC_W and LDC2_W all through this method, so all three add the
				// same LDC byte.
				checksum = CRC64.update(checksum, (byte) Opcodes.LDC);
				processConstant(cst);
			}

			@Override
			public void visitIincInsn(int var, int increment) {
				super.visitIincInsn(var, increment);
				// An increment of -1 adds the byte 0xFF.
				checksum = CRC64.update(checksum, (byte) Opcodes.IINC);
				checksum = CRC64.update(checksum, (byte) var);
				checksum = CRC64.update(checksum, (byte) increment);
			}

			@Override
			public void visitTableSwitchInsn(int min, int max, Label dflt,
					Label... labels) {
				super.visitTableSwitchInsn(min, max, dflt, labels);
				checksum = CRC64.update(checksum, (byte) Opcodes.TABLESWITCH);
				// min and max go in as full ints, followed by the default offset and then each
				// target offset in table order. For min 0 and max 2, three target offsets follow
				// the default.
				checksum = CRC64.update(checksum, min);
				checksum = CRC64.update(checksum, max);
				checksum = CRC64.update(checksum, getLabelOffset(dflt));
				for (Label label : labels) {
					checksum = CRC64.update(checksum, getLabelOffset(label));
				}
			}

			@Override
			public void visitLookupSwitchInsn(Label dflt, int[] keys,
					Label[] labels) {
				super.visitLookupSwitchInsn(dflt, keys, labels);
				checksum = CRC64.update(checksum, (byte) Opcodes.LOOKUPSWITCH);
				// The key count goes in first, then the default offset, then each key paired with
				// its target offset.
				checksum = CRC64.update(checksum, keys.length);
				checksum = CRC64.update(checksum, getLabelOffset(dflt));
				for (int i = 0; i < keys.length; i++) {
					checksum = CRC64.update(checksum, keys[i]);
					checksum = CRC64.update(checksum, getLabelOffset(labels[i]));
				}
			}

			@Override
			public void visitMultiANewArrayInsn(String desc, int dims) {
				super.visitMultiANewArrayInsn(desc, dims);
				checksum = CRC64.update(checksum, (byte) Opcodes.MULTIANEWARRAY);
				checksum = CRC64.update(checksum, desc);
				checksum = CRC64.update(checksum, (byte) dims);
			}

			@Override
			public void visitLabel(Label label) {
				super.visitLabel(label);
				// The marker string separates label entries from instruction data. The final 1 or
				// 0 records whether LabelInfo reports a probe for the label when it is visited, so
				// a change in probe placement changes the checksum.
				checksum = CRC64.update(checksum, "Label");
				checksum = CRC64.update(checksum, getLabelOffset(label));
				checksum = CRC64.update(checksum,
						LabelInfo.needsProbe(label) ? 1 : 0);
			}
		};
	}
}
