/*
 * Interprets small integer instructions against five parallel fixed-size stacks (int, long, float,
 * double, Object) that share one depth counter, stackTop, so a slot index means the same position
 * in every array. Callers set operand fields, call execute with an instruction number, then read
 * the matching result field. Instructions must arrive in an order that keeps stackTop between 0
 * and 12, because every push, pop and peek indexes the arrays directly. A separate readIndex, set
 * by instruction 1, lets later instructions walk upward through a block of slots.
 */
package com.stripe.cots.aidlservice;

public class Dashboard {

    /**
     * Result fields are written only by execute; the operand fields are read by the push
     * instructions 3, 8, 29, 58 and 59, and intOperand also by instruction 1.
     */
    public int intResult;
    public int intOperand;
    public long longResult;
    public long longOperand;
    public float floatResult;
    public float floatOperand;
    public double doubleResult;
    public double doubleOperand;
    public Object objectResult;
    public Object objectOperand;

    /**
     * Each type has twelve slots, and indexes 8 to 11 double as preset storage filled by the
     * constructors, so pushing beyond depth 8 overwrites those presets.
     */
    private final int[] intStack = new int[12];
    private final long[] longStack = new long[12];
    private final float[] floatStack = new float[12];
    private final double[] doubleStack = new double[12];
    private final Object[] objectStack = new Object[12];

    /**
     * stackTop is the next free slot; readIndex starts at -1 and is unusable until instruction 1
     * sets it.
     */
    private int stackTop = 0;
    private int readIndex = -1;

    public Dashboard() {
    }

    public Dashboard(Object objectOperand) {
        // Presets land in slot 8 and above while stackTop stays 0; instructions 4 and 39 later
        // copy slot 8 onto the stack.
        this.objectStack[8] = objectOperand;
    }

    public Dashboard(Object objectOperand1, Object objectOperand2) {
        this.objectStack[8] = objectOperand1;
        this.objectStack[9] = objectOperand2;
    }

    public Dashboard(Object objectOperand1, Object objectOperand2, int intOperand1, int intOperand2) {
        this.objectStack[8] = objectOperand1;
        this.objectStack[9] = objectOperand2;
        this.intStack[10] = intOperand1;
        this.intStack[11] = intOperand2;
    }

    /**
     * Runs one stack instruction. Returns 0 when the instruction was handled,
     * otherwise the unknown instruction itself.
     */
    public int execute(int ip) {
        // A value outside 1 to 71 falls to default and is returned unchanged, so passing 0 also
        // yields 0 and looks handled. A zero int divisor in instructions 11, 23 or 40 throws
        // ArithmeticException, and moving outside the 0 to 12 range throws
        // ArrayIndexOutOfBoundsException.
        switch (ip) {
            // Drops intOperand entries and marks the new top as the start of a forward read: at
            // depth 5 with intOperand 2, stackTop and readIndex both become 3, so instructions 2,
            // 16 and 46 then read slots 3 and 4 in turn.
            case 1: readIndex = stackTop -= intOperand; return 0;
            case 2: {
                Object value = objectStack[readIndex];
                // Clearing the slot after reading it means the stack no longer holds the
                // reference.
                objectStack[readIndex++] = null;
                objectResult = value;
                return 0;
            }
            case 3: objectStack[stackTop++] = objectOperand; return 0;
            case 4: objectStack[stackTop++] = objectStack[8]; return 0;
            case 5: objectStack[stackTop] = objectStack[stackTop - 1]; stackTop++; return 0;
            case 6: {
                stackTop--;
                Object value = objectStack[stackTop];
                objectStack[stackTop] = null;
                // Yields 0 for a non-null object and 1 for null.
                intResult = value != null ? 0 : 1;
                return 0;
            }
            case 7: objectStack[--stackTop] = null; return 0;
            case 8: intStack[stackTop++] = intOperand; return 0;
            case 9: objectStack[stackTop - 1] = null; return 0;
            case 10: intStack[stackTop++] = 2; return 0;
            // Pops the divisor and leaves the remainder in place of the dividend: [7, 3] becomes
            // [1].
            case 11: stackTop--; intStack[stackTop - 1] %= intStack[stackTop]; return 0;
            case 12: {
                Object value = objectStack[stackTop - 1];
                objectStack[stackTop - 1] = null;
                objectResult = value;
                return 0;
            }
            case 13: return 0;
            // Adds a constant to the top without changing depth; slot stackTop serves as scratch
            // and is overwritten. Instructions 19, 49, 52, 62, 68 and 69 follow the same pattern.
            case 14: intStack[stackTop] = 55; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 15:
                // Duplicates the top and reduces the copy modulo 128, leaving 128 as scratch above
                // the top: [300] becomes [300, 44].
                intStack[stackTop] = intStack[stackTop - 1];
                intStack[stackTop + 1] = 128;
                stackTop++;
                intStack[stackTop - 1] %= intStack[stackTop];
                return 0;
            case 16: intResult = intStack[readIndex++]; return 0;
            case 17: intStack[stackTop] = 2; intStack[stackTop - 1] %= intStack[stackTop]; return 0;
            // Yields 0 when the popped int is zero and 1 otherwise; instruction 34 gives the
            // inverse.
            case 18: intResult = intStack[--stackTop] == 0 ? 0 : 1; return 0;
            case 19: intStack[stackTop] = 115; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 20: intStack[stackTop] = intStack[stackTop - 1]; stackTop++; return 0;
            case 21: intStack[stackTop] = 128; intStack[stackTop - 1] %= intStack[stackTop]; return 0;
            // Pushes two entries, 25 and then 0, in one step.
            case 22: intStack[stackTop] = 25; intStack[stackTop + 1] = 0; stackTop += 2; return 0;
            case 23: stackTop--; intStack[stackTop - 1] /= intStack[stackTop]; return 0;
            case 24: intResult = intStack[--stackTop]; return 0;
            case 25: intStack[stackTop++] = 88; return 0;
            case 26: intStack[stackTop++] = 4; return 0;
            case 27: intStack[stackTop++] = 58; return 0;
            case 28: intStack[stackTop++] = 56; return 0;
            case 29: {
                // Clears every object slot below the old top, then resets to a one-entry stack
                // holding objectOperand; the int and other arrays keep their old values.
                for (int i = stackTop - 1; i >= 0; i--) {
                    objectStack[i] = null;
                }
                stackTop = 1;
                objectStack[0] = objectOperand;
                return 0;
            }
            case 30: intStack[stackTop] = 2; intStack[stackTop + 1] = 2; stackTop += 2; return 0;
            case 31: intStack[stackTop++] = 123; return 0;
            case 32:
                // Adds the top into the entry beneath it and copies the sum up, so depth is
                // unchanged: [3, 4] becomes [7, 7].
                intStack[stackTop - 2] += intStack[stackTop - 1];
                intStack[stackTop - 1] = intStack[stackTop - 2];
                return 0;
            case 33: intStack[stackTop++] = 128; return 0;
            case 34: intResult = intStack[--stackTop] != 0 ? 0 : 1; return 0;
            case 35: objectStack[stackTop++] = null; return 0;
            case 36: intStack[stackTop++] = 95; return 0;
            case 37: intStack[stackTop++] = 12; return 0;
            case 38: intStack[stackTop++] = 1; return 0;
            case 39:
                objectStack[stackTop - 1] = null;
                // Replaces the top object with preset slot 8 without changing depth.
                objectStack[stackTop - 1] = objectStack[8];
                return 0;
            case 40:
                // Pops a divisor and reduces the entry below it, then pops that result too, so the
                // remainder is discarded and two entries are dropped in total.
                stackTop--;
                intStack[stackTop - 1] %= intStack[stackTop];
                stackTop--;
                objectStack[stackTop] = null;
                return 0;
            case 41: intStack[stackTop++] = 57; return 0;
            case 42: stackTop--; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 43: intStack[stackTop++] = 48; return 0;
            case 44: intStack[stackTop] = 0; intStack[stackTop + 1] = 0; stackTop += 2; return 0;
            case 45: longStack[stackTop++] = 0L; return 0;
            case 46: longResult = longStack[readIndex++]; return 0;
            case 47: intStack[stackTop++] = 3; return 0;
            case 48:
                // The pushed 2 is immediately reduced modulo 2, so this leaves 0 on top, one slot
                // higher than before.
                intStack[stackTop] = 2;
                intStack[stackTop + 1] = 2;
                stackTop++;
                intStack[stackTop - 1] %= intStack[stackTop];
                return 0;
            case 49: intStack[stackTop] = 81; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 50: intStack[stackTop++] = 32; return 0;
            case 51: intStack[stackTop++] = 64; return 0;
            case 52: intStack[stackTop] = 121; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 53:
                // Adds 33 to the top, then duplicates it: [10] becomes [43, 43]; instruction 67
                // does the same with 125.
                intStack[stackTop] = 33;
                intStack[stackTop - 1] += intStack[stackTop];
                intStack[stackTop] = intStack[stackTop - 1];
                stackTop++;
                return 0;
            case 54: intStack[stackTop++] = 42; return 0;
            case 55: intStack[stackTop++] = 99; return 0;
            case 56: intStack[stackTop++] = 0; return 0;
            // Zeroes the top slot in both the object and int arrays without popping it.
            case 57: objectStack[stackTop - 1] = null; intStack[stackTop - 1] = 0; return 0;
            case 58: longStack[stackTop++] = longOperand; return 0;
            case 59: floatStack[stackTop++] = floatOperand; return 0;
            case 60:
                // Reduces the top modulo 2 in place, then pops it, so the result leaves the stack
                // along with its object slot.
                intStack[stackTop] = 2;
                intStack[stackTop - 1] %= intStack[stackTop];
                stackTop--;
                objectStack[stackTop] = null;
                return 0;
            // Reads the top int without popping it, unlike instruction 24.
            case 61: intResult = intStack[stackTop - 1]; return 0;
            case 62: intStack[stackTop] = 95; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 63: intStack[stackTop++] = 63; return 0;
            case 64:
                // Pushes a copy of the top and then 128 without reducing, unlike instruction 15.
                intStack[stackTop] = intStack[stackTop - 1];
                intStack[stackTop + 1] = 128;
                stackTop += 2;
                return 0;
            case 65: intStack[stackTop++] = 46; return 0;
            case 66: intStack[stackTop++] = 74; return 0;
            case 67:
                intStack[stackTop] = 125;
                intStack[stackTop - 1] += intStack[stackTop];
                intStack[stackTop] = intStack[stackTop - 1];
                stackTop++;
                return 0;
            case 68: intStack[stackTop] = 107; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 69: intStack[stackTop] = 3; intStack[stackTop - 1] += intStack[stackTop]; return 0;
            case 70: intStack[stackTop++] = 45; return 0;
            case 71: intStack[stackTop++] = 1; return 0;
            default: return ip;
        }
    }

}
