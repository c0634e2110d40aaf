package net.calnotix.legacy.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MethodBodyPatcher {
    static final class Target {
        final String[] names;
        final String descriptor;
        final String bridgeOwner;
        final String bridgeName;

        Target(String[] names, String descriptor, String bridgeOwner, String bridgeName) {
            this.names = names;
            this.descriptor = descriptor;
            this.bridgeOwner = bridgeOwner;
            this.bridgeName = bridgeName;
        }

        boolean matches(String name, String descriptor) {
            if (!this.descriptor.equals(descriptor)) {
                return false;
            }
            for (String candidate : names) {
                if (candidate.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Result {
        final byte[] bytes;
        final int patchedMethods;

        Result(byte[] bytes, int patchedMethods) {
            this.bytes = bytes;
            this.patchedMethods = patchedMethods;
        }
    }

    private MethodBodyPatcher() {
    }

    // Replaces the Code attribute of every matching method with a call to its static bridge method.
    static Result patch(byte[] original, Target... targets) throws Exception {
        // Only the magic number is checked here; a malformed body surfaces later as an index error
        // or as the consumption check after the class attributes.
        if (original == null || original.length < 16 || readU4(original, 0) != 0xCAFEBABEL) {
            throw new IllegalArgumentException("Not a class file");
        }

        // The stored count is one more than the number of entries because slot 0 is never used.
        // The null added next keeps each list index equal to its constant pool index.
        int cpCount = readU2(original, 8);
        ArrayList<CpEntry> constants = new ArrayList<CpEntry>(cpCount + 32);
        constants.add(null);
        HashMap<String, Integer> utf8Index = new HashMap<String, Integer>();
        HashMap<String, Integer> classIndex = new HashMap<String, Integer>();
        HashMap<String, Integer> nameTypeIndex = new HashMap<String, Integer>();
        HashMap<String, Integer> methodRefIndex = new HashMap<String, Integer>();

        int pos = 10;
        for (int i = 1; i < cpCount; i++) {
            int start = pos;
            int tag = original[pos++] & 0xFF;
            String utf8 = null;
            switch (tag) {
                case 1: {
                    int len = readU2(original, pos);
                    pos += 2;
                    utf8 = new String(original, pos, len, StandardCharsets.UTF_8);
                    pos += len;
                    break;
                }
                case 7:
                case 8:
                case 16:
                case 19:
                case 20:
                    pos += 2;
                    break;
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                    pos += 4;
                    break;
                // Long and double constants take two pool slots. The null placeholder keeps later
                // indexes aligned, and the continue skips the generic add below.
                case 5:
                case 6:
                    pos += 8;
                    constants.add(new CpEntry(tag, slice(original, start, pos), null));
                    constants.add(null);
                    i++;
                    continue;
                case 15:
                    pos += 3;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported constant pool tag " + tag);
            }
            constants.add(new CpEntry(tag, slice(original, start, pos), utf8));
            // Only Utf8 strings from the original pool are indexed, so appended names reuse them.
            // The class, name-and-type and method-ref maps start empty, so those entries are
            // always appended even if an equal one already exists.
            if (tag == 1 && utf8 != null) {
                utf8Index.put(utf8, i);
            }
        }

        ConstantPoolAppender appender = new ConstantPoolAppender(constants, utf8Index, classIndex, nameTypeIndex, methodRefIndex);
        // All bridge refs are added before any method is copied. The methodRef call at each Code
        // attribute is then only a cache lookup. If nothing gets patched, these appended entries
        // are thrown away.
        for (Target target : targets) {
            appender.methodRef(target.bridgeOwner, target.bridgeName, target.descriptor);
        }

        // Everything after the constant pool is buffered here because the pool is written last,
        // after it has grown. Indexes written into this buffer stay valid because entries are only
        // ever appended.
        ByteArrayOutputStream after = new ByteArrayOutputStream(original.length);
        DataOutputStream out = new DataOutputStream(after);
        Cursor in = new Cursor(original, pos);

        copyU2(in, out); // access flags
        copyU2(in, out); // this class
        copyU2(in, out); // super class
        int interfaces = in.u2();
        out.writeShort(interfaces);
        for (int i = 0; i < interfaces; i++) {
            copyU2(in, out);
        }

        int fields = in.u2();
        out.writeShort(fields);
        for (int i = 0; i < fields; i++) {
            copyMember(in, out, constants, null, null);
        }

        int methods = in.u2();
        out.writeShort(methods);
        int patchedMethods = 0;
        for (int i = 0; i < methods; i++) {
            int accessFlags = in.u2();
            int nameIndex = in.u2();
            int descriptorIndex = in.u2();
            String methodName = utf8(constants, nameIndex);
            String methodDescriptor = utf8(constants, descriptorIndex);
            out.writeShort(accessFlags);
            out.writeShort(nameIndex);
            out.writeShort(descriptorIndex);
            int attributes = in.u2();
            out.writeShort(attributes);
            // The first target whose descriptor and any listed name match wins.
            Target target = findTarget(targets, methodName, methodDescriptor);
            for (int j = 0; j < attributes; j++) {
                int attrNameIndex = in.u2();
                int attrLen = in.u4();
                byte[] body = in.bytes(attrLen);
                String attrName = utf8(constants, attrNameIndex);
                out.writeShort(attrNameIndex);
                // Only the Code attribute is swapped. Other method attributes, such as Exceptions
                // or Signature, are copied unchanged.
                if (target != null && "Code".equals(attrName)) {
                    int bridge = appender.methodRef(target.bridgeOwner, target.bridgeName, target.descriptor);
                    byte[] replacement = replacementCode(body, bridge, target.descriptor);
                    out.writeInt(replacement.length);
                    out.write(replacement);
                    patchedMethods++;
                } else {
                    out.writeInt(attrLen);
                    out.write(body);
                }
            }
        }

        int classAttributes = in.u2();
        out.writeShort(classAttributes);
        for (int i = 0; i < classAttributes; i++) {
            copyAttribute(in, out);
        }
        // Every byte must be accounted for, or a length or tag was misread.
        if (in.position != original.length) {
            throw new IllegalStateException("Class parser did not consume input: " + in.position + "/" + original.length);
        }
        out.flush();

        // An untouched class is returned as the same array, not a rebuilt copy.
        if (patchedMethods == 0) {
            return new Result(original, 0);
        }

        ByteArrayOutputStream complete = new ByteArrayOutputStream(original.length + appender.appendedSize() + 256);
        DataOutputStream completeOut = new DataOutputStream(complete);
        // The magic number and minor and major versions are copied unchanged.
        completeOut.write(original, 0, 8);
        // The size includes slot 0 and the long/double placeholders, which matches the count+1
        // rule read at the start.
        completeOut.writeShort(constants.size());
        for (int i = 1; i < constants.size(); i++) {
            CpEntry entry = constants.get(i);
            // Slot 0 and the second half of a long or double have no bytes of their own.
            if (entry != null) {
                completeOut.write(entry.raw);
            }
        }
        completeOut.write(after.toByteArray());
        completeOut.flush();
        return new Result(complete.toByteArray(), patchedMethods);
    }

    private static Target findTarget(Target[] targets, String name, String descriptor) {
        for (Target target : targets) {
            if (target.matches(name, descriptor)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Builds a Code attribute body that loads every declared argument, starting at local slot 1,
     * and passes them to an invokestatic bridge with the same descriptor. Slot 0 is never loaded
     * or passed. The new attribute has no exception table and no nested attributes. Code with no
     * branch targets needs no stack map frames.
     */
    private static byte[] replacementCode(byte[] originalCodeAttribute, int bridgeRef, String descriptor) throws Exception {
        // Bytes 0-1 of the body hold max_stack and bytes 2-3 hold max_locals. If the body is
        // shorter than 4 bytes, the value is rebuilt as argument slots + 1.
        int originalMaxLocals = originalCodeAttribute.length >= 4 ? readU2(originalCodeAttribute, 2) : argumentSlots(descriptor) + 1;
        ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(codeBytes);
        int locals = 1;
        int stack = 0;
        int maxStack = 0;
        // Example: (IJLjava/lang/String;[D)V emits iload_1, lload_2, aload 4, aload 5. That gives
        // locals = 6 and maxStack = 1+2+1+1 = 5.
        int index = 1;
        while (descriptor.charAt(index) != ')') {
            char type = descriptor.charAt(index);
            // An array of any dimension or element type is one reference, loaded with aload.
            if (type == '[') {
                while (descriptor.charAt(index) == '[') {
                    index++;
                }
                if (descriptor.charAt(index) == 'L') {
                    index = descriptor.indexOf(';', index) + 1;
                } else {
                    index++;
                }
                emitLoad(code, 'A', locals);
                locals += 1;
                stack += 1;
            } else if (type == 'L') {
                index = descriptor.indexOf(';', index) + 1;
                emitLoad(code, 'A', locals);
                locals += 1;
                stack += 1;
            } else {
                index++;
                emitLoad(code, type, locals);
                // Long and double take two local slots and two stack words.
                int width = type == 'J' || type == 'D' ? 2 : 1;
                locals += width;
                stack += width;
            }
            if (stack > maxStack) {
                maxStack = stack;
            }
        }
        code.writeByte(0xB8); // invokestatic
        code.writeShort(bridgeRef);
        // The bridge's result is returned with the opcode of the descriptor's return type.
        char returnType = descriptor.charAt(index + 1);
        code.writeByte(returnType == 'V' ? 0xB1 : returnType == 'J' ? 0xAD : returnType == 'F' ? 0xAE
                : returnType == 'D' ? 0xAF : returnType == 'L' || returnType == '[' ? 0xB0 : 0xAC);
        code.flush();

        ByteArrayOutputStream attribute = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(attribute);
        // max_stack is never written below 1, or below 2 for a long or double result.
        out.writeShort(Math.max(returnType == 'J' || returnType == 'D' ? 2 : 1, maxStack));
        // The original max_locals is kept if it is larger than what the arguments need.
        out.writeShort(Math.max(originalMaxLocals, locals));
        byte[] bytes = codeBytes.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.writeShort(0); // exception table
        out.writeShort(0); // code attributes
        out.flush();
        return attribute.toByteArray();
    }

    /**
     * Slots 0-3 use the one-byte xload_n forms, which are base + slot. Slots up to 255 use opcode
     * plus a one-byte index. Larger slots need the wide prefix with a two-byte index. The default
     * branch covers I, Z, B, C and S, which all load with iload.
     */
    private static void emitLoad(DataOutputStream code, char type, int slot) throws Exception {
        int base;
        int opcode;
        switch (type) {
            case 'A':
                opcode = 0x19;
                base = 0x2A;
                break;
            case 'J':
                opcode = 0x16;
                base = 0x1E;
                break;
            case 'F':
                opcode = 0x17;
                base = 0x22;
                break;
            case 'D':
                opcode = 0x18;
                base = 0x26;
                break;
            default:
                opcode = 0x15;
                base = 0x1A;
                break;
        }
        if (slot >= 0 && slot <= 3) {
            code.writeByte(base + slot);
        } else if (slot <= 0xFF) {
            code.writeByte(opcode);
            code.writeByte(slot);
        } else {
            code.writeByte(0xC4); // wide
            code.writeByte(opcode);
            code.writeShort(slot);
        }
    }

    /**
     * Counts argument slots without the receiver, so long and double count 2. Example:
     * (J[[ILFoo;)V gives 2 + 1 + 1 = 4.
     */
    private static int argumentSlots(String descriptor) {
        int slots = 0;
        int index = 1;
        while (descriptor.charAt(index) != ')') {
            char type = descriptor.charAt(index++);
            if (type == '[') {
                while (descriptor.charAt(index) == '[') index++;
                if (descriptor.charAt(index) == 'L') index = descriptor.indexOf(';', index) + 1;
                else index++;
                slots++;
            } else if (type == 'L') {
                index = descriptor.indexOf(';', index) + 1;
                slots++;
            } else {
                slots += type == 'J' || type == 'D' ? 2 : 1;
            }
        }
        return slots;
    }

    private static void copyMember(Cursor in, DataOutputStream out, List<CpEntry> constants, String name, String descriptor) throws Exception {
        copyU2(in, out);
        copyU2(in, out);
        copyU2(in, out);
        int attributes = in.u2();
        out.writeShort(attributes);
        for (int i = 0; i < attributes; i++) {
            copyAttribute(in, out);
        }
    }

    private static void copyAttribute(Cursor in, DataOutputStream out) throws Exception {
        int nameIndex = in.u2();
        int length = in.u4();
        byte[] data = in.bytes(length);
        out.writeShort(nameIndex);
        out.writeInt(length);
        out.write(data);
    }

    private static void copyU2(Cursor in, DataOutputStream out) throws Exception {
        out.writeShort(in.u2());
    }

    /**
     * Returns null for index 0, out-of-range indexes, placeholders and entries that are not Utf8.
     * A null name or descriptor then matches no target.
     */
    private static String utf8(List<CpEntry> constants, int index) {
        if (index <= 0 || index >= constants.size()) {
            return null;
        }
        CpEntry entry = constants.get(index);
        return entry == null ? null : entry.utf8;
    }

    private static byte[] slice(byte[] data, int start, int end) {
        byte[] out = new byte[end - start];
        System.arraycopy(data, start, out, 0, out.length);
        return out;
    }

    private static int readU2(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * The result is returned as a long so a value such as 0xCAFEBABE stays positive.
     */
    private static long readU4(byte[] data, int offset) {
        return ((long) readU2(data, offset) << 16) | readU2(data, offset + 2);
    }

    private static final class Cursor {
        final byte[] data;
        int position;

        Cursor(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }

        int u2() {
            int value = readU2(data, position);
            position += 2;
            return value;
        }

        int u4() {
            int value = (int) readU4(data, position);
            position += 4;
            return value;
        }

        byte[] bytes(int length) {
            byte[] out = new byte[length];
            System.arraycopy(data, position, out, 0, length);
            position += length;
            return out;
        }
    }

    private static final class CpEntry {
        final int tag;
        final byte[] raw;
        final String utf8;

        CpEntry(int tag, byte[] raw, String utf8) {
            this.tag = tag;
            this.raw = raw;
            this.utf8 = utf8;
        }
    }

    /**
     * Appends Utf8, Class, NameAndType and Methodref entries to the shared pool list, reusing any
     * already recorded under the same key. A Methodref first creates its Class and NameAndType,
     * which in turn create their Utf8 entries, so referenced indexes always exist before the entry
     * that points to them.
     */
    private static final class ConstantPoolAppender {
        final ArrayList<CpEntry> entries;
        final Map<String, Integer> utf8Indexes;
        final Map<String, Integer> classIndexes;
        final Map<String, Integer> nameTypeIndexes;
        final Map<String, Integer> methodIndexes;
        /**
         * Counts raw bytes of new entries only; it is used just to presize the output buffer.
         */
        int appendedBytes;

        ConstantPoolAppender(ArrayList<CpEntry> entries,
                Map<String, Integer> utf8Indexes,
                Map<String, Integer> classIndexes,
                Map<String, Integer> nameTypeIndexes,
                Map<String, Integer> methodIndexes) {
            this.entries = entries;
            this.utf8Indexes = utf8Indexes;
            this.classIndexes = classIndexes;
            this.nameTypeIndexes = nameTypeIndexes;
            this.methodIndexes = methodIndexes;
        }

        int appendedSize() {
            return appendedBytes;
        }

        int utf8(String value) throws Exception {
            Integer existing = utf8Indexes.get(value);
            if (existing != null) {
                return existing.intValue();
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream raw = new ByteArrayOutputStream(bytes.length + 3);
            DataOutputStream out = new DataOutputStream(raw);
            out.writeByte(1);
            out.writeShort(bytes.length);
            out.write(bytes);
            out.flush();
            int index = add(new CpEntry(1, raw.toByteArray(), value));
            utf8Indexes.put(value, index);
            return index;
        }

        int classInfo(String internalName) throws Exception {
            Integer existing = classIndexes.get(internalName);
            if (existing != null) {
                return existing.intValue();
            }
            int nameIndex = utf8(internalName);
            // The Class entry is tag 7 followed by the big-endian u2 index of its name.
            byte[] raw = new byte[] {7, (byte) (nameIndex >>> 8), (byte) nameIndex};
            int index = add(new CpEntry(7, raw, null));
            classIndexes.put(internalName, index);
            return index;
        }

        int nameType(String name, String descriptor) throws Exception {
            String key = name + "\n" + descriptor;
            Integer existing = nameTypeIndexes.get(key);
            if (existing != null) {
                return existing.intValue();
            }
            int nameIndex = utf8(name);
            int descriptorIndex = utf8(descriptor);
            byte[] raw = new byte[] {12, (byte) (nameIndex >>> 8), (byte) nameIndex, (byte) (descriptorIndex >>> 8), (byte) descriptorIndex};
            int index = add(new CpEntry(12, raw, null));
            nameTypeIndexes.put(key, index);
            return index;
        }

        int methodRef(String owner, String name, String descriptor) throws Exception {
            String key = owner + "." + name + descriptor;
            Integer existing = methodIndexes.get(key);
            if (existing != null) {
                return existing.intValue();
            }
            int ownerIndex = classInfo(owner);
            int nameTypeIndex = nameType(name, descriptor);
            byte[] raw = new byte[] {10, (byte) (ownerIndex >>> 8), (byte) ownerIndex, (byte) (nameTypeIndex >>> 8), (byte) nameTypeIndex};
            int index = add(new CpEntry(10, raw, null));
            methodIndexes.put(key, index);
            return index;
        }

        /**
         * The list size is the next pool index because placeholders keep the list aligned with
         * pool numbering.
         */
        int add(CpEntry entry) {
            int index = entries.size();
            entries.add(entry);
            appendedBytes += entry.raw.length;
            return index;
        }
    }
}
