/*
 * Redirects one method call in a class file to a different owner class by rewriting its constant
 * pool, leaving the method name, descriptor and call instruction as they were. `patch` first walks
 * every pool entry once, collecting Utf8 strings, Class entries, NameAndType pairs, Methodref
 * pairs and each entry's start offset. It then resolves each Methodref to owner, name and
 * descriptor to find a match. Finally it appends a Utf8 and a Class entry at the end of the pool
 * and points the matched Methodref at the new Class. Because only new slots are added, no existing
 * pool index moves.
 */
package net.calnotix.legacy.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Redirects the first matching method reference to a new owner class by appending
 * a Utf8 and a Class entry to the constant pool of a copy of the class bytes.
 */
final class ConstantPoolMethodOwnerPatcher {
    private ConstantPoolMethodOwnerPatcher() {
    }

    /**
     * Returns the very same array it was given when the input is not a class file or no reference
     * matches, so callers can detect a change with a reference comparison. Since the invoke
     * instruction is untouched, the replacement owner must declare a method with the same name and
     * descriptor.
     */
    static byte[] patch(byte[] original, String targetOwner, String targetName, String targetDesc, String replacementOwner) throws Exception {
        // The magic number is read as a long so that 0xCAFEBABE compares as a positive value
        // instead of a negative int.
        if (original == null || original.length < 12 || readU4(original, 0) != 0xCAFEBABEL) {
            return original;
        }

        // The pool count sits after the magic number, minor version and major version (4 + 2 + 2
        // bytes), and entries start at offset 10. Valid slots run from 1 to count - 1.
        int constantCount = readU2(original, 8);
        int index = 10;
        Map<Integer, String> utf8 = new HashMap<Integer, String>();
        Map<Integer, Integer> classNames = new HashMap<Integer, Integer>();
        Map<Integer, int[]> nameAndTypes = new HashMap<Integer, int[]>();
        Map<Integer, int[]> methodRefs = new HashMap<Integer, int[]>();
        // Maps a pool index to the offset of its tag byte, which is used later to overwrite the
        // class index of the matched Methodref.
        Map<Integer, Integer> entryStarts = new HashMap<Integer, Integer>();

        for (int cp = 1; cp < constantCount; cp++) {
            int entryStart = index;
            int tag = original[index++] & 0xFF;
            entryStarts.put(cp, entryStart);
            switch (tag) {
                case 1: {
                    int length = readU2(original, index);
                    index += 2;
                    utf8.put(cp, new String(original, index, length, StandardCharsets.UTF_8));
                    index += length;
                    break;
                }
                case 3:
                case 4:
                    index += 4;
                    break;
                case 5:
                case 6:
                    // Long and double constants occupy two pool slots
                    index += 8;
                    cp++;
                    break;
                case 7:
                    classNames.put(cp, readU2(original, index));
                    index += 2;
                    break;
                case 8:
                case 16:
                    index += 2;
                    break;
                case 9:
                case 10:
                case 11: {
                    int ownerName = readU2(original, index);
                    int nameAndType = readU2(original, index + 2);
                    // Only tag 10 (Methodref) is kept, so field references (9) and interface
                    // method references (11) can never be redirected.
                    if (tag == 10) {
                        methodRefs.put(cp, new int[]{ownerName, nameAndType});
                    }
                    index += 4;
                    break;
                }
                case 12:
                    nameAndTypes.put(cp, new int[]{readU2(original, index), readU2(original, index + 2)});
                    index += 4;
                    break;
                case 15:
                    index += 3;
                    break;
                case 17:
                case 18:
                    index += 4;
                    break;
                // Tags such as 19 and 20, or any corrupt byte, stop parsing here; the
                // transformer's catch blocks then keep the class unchanged.
                default:
                    throw new IllegalArgumentException("Unsupported class-file constant pool tag " + tag);
            }
        }
        // Offset of the first byte after the pool (the access flags), where the two new entries
        // are spliced in.
        int afterPool = index;

        int targetRefIndex = -1;
        // Follows Methodref → Class → Utf8 for the owner and Methodref → NameAndType → Utf8 pair
        // for the name and descriptor. References whose indexes don't resolve are skipped.
        // Iteration follows HashMap order, not pool order, and stops at the first hit.
        for (Map.Entry<Integer, int[]> candidate : methodRefs.entrySet()) {
            int[] refs = candidate.getValue();
            Integer ownerNameIndex = classNames.get(refs[0]);
            int[] nameAndType = nameAndTypes.get(refs[1]);
            if (ownerNameIndex == null || nameAndType == null) {
                continue;
            }
            String ownerName = utf8.get(ownerNameIndex);
            String methodName = utf8.get(nameAndType[0]);
            String methodDesc = utf8.get(nameAndType[1]);
            if (targetOwner.equals(ownerName) && targetName.equals(methodName) && targetDesc.equals(methodDesc)) {
                targetRefIndex = candidate.getKey();
                break;
            }
        }
        if (targetRefIndex < 0) {
            return original;
        }
        // Two slots are added, so the count may be at most 65533: it then becomes 65535, the
        // largest value a u2 can hold.
        if (constantCount > 0xFFFD) {
            throw new IllegalStateException("Class constant pool has no room for Vulkan bridge entries");
        }

        // Writes go into a copy so the caller's array stays intact, both for the identity check
        // and for returning it unchanged on a later failure.
        byte[] source = original.clone();
        int originalConstantCount = constantCount;
        // Example: with a count of 40 (slots 1–39), the Utf8 goes to slot 40, the Class to slot
        // 41, and the count becomes 42.
        int newMethodRefIndex = constantCount + 1;
        // The matched entry's class index sits one byte past its tag.
        int methodOwnerNameOffset = entryStarts.get(targetRefIndex);
        // Point the method reference's class index at the appended Class entry
        writeU2(source, methodOwnerNameOffset + 1, newMethodRefIndex);
        constantCount += 2;

        ByteArrayOutputStream output = new ByteArrayOutputStream(original.length + replacementOwner.length() + 8);
        DataOutputStream data = new DataOutputStream(output);
        data.write(source, 0, 8);
        data.writeShort(constantCount);
        data.write(source, 10, afterPool - 10);

        byte[] ownerName = replacementOwner.getBytes(StandardCharsets.UTF_8);
        // Utf8 entry at slot originalConstantCount: tag 1, a two-byte length, then the name bytes.
        data.writeByte(1);
        data.writeShort(ownerName.length);
        data.write(ownerName);

        // Class entry at slot originalConstantCount + 1, naming the Utf8 entry just written.
        data.writeByte(7);
        data.writeShort(originalConstantCount);

        // Everything after the pool is copied verbatim; no other bytes need adjusting because the
        // existing indexes are unchanged.
        data.write(source, afterPool, source.length - afterPool);
        data.flush();
        return output.toByteArray();
    }

    /**
     * Big-endian unsigned 16-bit read, as used throughout the class-file format.
     */
    private static int readU2(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static long readU4(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24)
                | ((long) (data[offset + 1] & 0xFF) << 16)
                | ((long) (data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFFL);
    }

    /**
     * Big-endian 16-bit write; values above 0xFFFF lose their high bits.
     */
    private static void writeU2(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }
}
