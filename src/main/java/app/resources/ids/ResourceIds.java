/*
 * Defines hexadecimal int constants and int[] id tables as public static final fields of a final
 * class. The class Javadoc calls the constants positions into the tables, but no method here reads
 * any field, so the pairing of a constant with a table is made only where the fields are used. The
 * constants often climb by one through a run of names and fall back to zero where another run
 * begins. The tables range from empty to 127 entries and often hold the same value at different
 * positions. Nothing is computed at run time and no call order is required.
 */
package app.resources.ids;

/** Styleable attribute id arrays, each followed by the attribute indices into it. */
public final class ResourceIds {

    /**
     * Each int here is a compile-time constant, so javac copies its value into every class that
     * reads it. After a value changes, code that reads it must be recompiled or it keeps the old
     * number. Values are written in hex, so 0xa is 10 and 0x1d is 29. A constant used as a
     * position is only valid with a table that has at least value + 1 entries.
     */
    public static final int resA0 = 0x4;
    /**
     * Equal values under different names, such as resA4 here and resC3 below (both 0x1), are
     * separate constants. Changing one leaves the other as it was, and the language allows any
     * number of such repeats.
     */
    public static final int resA4 = 0x1;
    public static final int resA5 = 0x22;
    public static final int resA7 = 0x0;
    public static final int resA8 = 0x32;
    /**
     * resA0 through resZ0 climb by one from 0x4 to 0x1d, so resB0 is 5 and resZ0 is 29. A value of
     * 29 needs a table with at least 30 entries.
     */
    public static final int resB0 = 0x5;
    public static final int resB3 = 0x0;
    public static final int resB8 = 0x33;
    public static final int resC0 = 0x6;
    public static final int resC3 = 0x1;
    public static final int resC4 = 0x0;
    public static final int resC7 = 0x0;
    /**
     * In the run of upper-case names ending in 8, resA8 is 0x32 (50) and each letter adds one up
     * to resG8 at 0x38 (56).
     */
    public static final int resC8 = 0x34;
    public static final int resD0 = 0x7;
    public static final int resD3 = 0x2;
    public static final int resD4 = 0x1;
    public static final int resD7 = 0x1;
    public static final int resD8 = 0x35;
    public static final int resE0 = 0x8;
    public static final int resE3 = 0x3;
    public static final int resE4 = 0x2;
    public static final int resE7 = 0x2;
    public static final int resE8 = 0x36;
    /**
     * The names with no digit, resF through resQ, hold 0x0 to 0xb, one apart. resQ at 0xb (11) is
     * the top of that run and needs a table of at least 12 entries.
     */
    public static final int resF = 0x0;
    public static final int resF0 = 0x9;
    public static final int resF3 = 0x4;
    public static final int resF4 = 0x3;
    /**
     * Fields are declared in name order, not value order, so a run of consecutive values is spread
     * across the block. For example, resF6, resH6 and resI6 hold 0, 0 and 1 even though they are
     * far from the other names ending in 6.
     */
    public static final int resF6 = 0x0;
    public static final int resF7 = 0x3;
    public static final int resF8 = 0x37;
    public static final int resG = 0x1;
    public static final int resG0 = 0xa;
    public static final int resG2 = 0x0;
    public static final int resG3 = 0x5;
    public static final int resG4 = 0x4;
    public static final int resG7 = 0x4;
    public static final int resG8 = 0x38;
    public static final int resH = 0x2;
    public static final int resH0 = 0xb;
    public static final int resH2 = 0x1;
    public static final int resH3 = 0x6;
    public static final int resH5 = 0x0;
    public static final int resH6 = 0x0;
    public static final int resH7 = 0x5;
    /**
     * resH8 is 0x3b (59), which steps three past resG8 at 0x38 (56). Positions 57 and 58 are not
     * held by any name in this upper-case run ending in 8.
     */
    public static final int resH8 = 0x3b;
    public static final int resI = 0x3;
    public static final int resI0 = 0xc;
    public static final int resI1 = 0x0;
    public static final int resI2 = 0x2;
    public static final int resI3 = 0x7;
    public static final int resI6 = 0x1;
    public static final int resI7 = 0x6;
    public static final int resI8 = 0x3c;
    public static final int resJ = 0x4;
    public static final int resJ0 = 0xd;
    public static final int resJ1 = 0x2;
    public static final int resJ2 = 0x3;
    public static final int resJ3 = 0x8;
    public static final int resJ6 = 0x2;
    public static final int resJ7 = 0x7;
    public static final int resJ8 = 0x3d;
    public static final int resK = 0x5;
    /**
     * resK0 is 0xe (14), so any table it is used with must have at least 15 entries, or Java
     * throws ArrayIndexOutOfBoundsException at the read.
     */
    public static final int resK0 = 0xe;
    public static final int resK1 = 0x3;
    public static final int resK3 = 0x9;
    public static final int resK7 = 0x8;
    public static final int resK8 = 0x3e;
    public static final int resL = 0x6;
    public static final int resL0 = 0xf;
    public static final int resL1 = 0x4;
    /**
     * resL6 restarts at 0. resL6 through resZ6 then climb by one, with resM6 at 1 and resZ6 at 0xe
     * (14), before the lower-case names ending in 6 start again.
     */
    public static final int resL6 = 0x0;
    public static final int resL7 = 0x9;
    public static final int resL8 = 0x3f;
    public static final int resM = 0x7;
    public static final int resM0 = 0x10;
    public static final int resM1 = 0x5;
    /**
     * Names ending in 2 come in runs that each begin at zero: resG2 to resJ2 hold 0 to 3, resM2 to
     * resR2 hold 0 to 5, and resT2 to resZ2 hold 0 to 6.
     */
    public static final int resM2 = 0x0;
    /**
     * Names ending in 3 restart here. resB3 to resK3 ran 0 to 9, and resM3 to resT3 now run 0 to
     * 7.
     */
    public static final int resM3 = 0x0;
    public static final int resM5 = 0x0;
    public static final int resM6 = 0x1;
    public static final int resM7 = 0xa;
    public static final int resM8 = 0x40;
    public static final int resN = 0x8;
    public static final int resN0 = 0x11;
    public static final int resN2 = 0x1;
    public static final int resN3 = 0x1;
    public static final int resN6 = 0x2;
    public static final int resN7 = 0xb;
    public static final int resN8 = 0x41;
    public static final int resO = 0x9;
    public static final int resO0 = 0x12;
    public static final int resO1 = 0x0;
    public static final int resO2 = 0x2;
    public static final int resO3 = 0x2;
    public static final int resO5 = 0x0;
    public static final int resO6 = 0x3;
    public static final int resO7 = 0xc;
    public static final int resO8 = 0x42;
    public static final int resP = 0xa;
    public static final int resP0 = 0x13;
    public static final int resP1 = 0x1;
    public static final int resP2 = 0x3;
    public static final int resP3 = 0x3;
    public static final int resP6 = 0x4;
    public static final int resP7 = 0xd;
    public static final int resQ = 0xb;
    public static final int resQ0 = 0x14;
    public static final int resQ2 = 0x4;
    public static final int resQ3 = 0x4;
    public static final int resQ6 = 0x5;
    public static final int resQ7 = 0xe;
    /**
     * resQ8, resR8 and resS8 hold 0, 1 and 2. They sit alphabetically among the upper-case names
     * ending in 8, but their values start a run of their own.
     */
    public static final int resQ8 = 0x0;
    public static final int resR0 = 0x15;
    public static final int resR1 = 0x0;
    public static final int resR2 = 0x5;
    public static final int resR3 = 0x5;
    public static final int resR5 = 0x0;
    public static final int resR6 = 0x6;
    public static final int resR7 = 0xf;
    public static final int resR8 = 0x1;
    public static final int resS0 = 0x16;
    public static final int resS1 = 0x1;
    public static final int resS3 = 0x6;
    public static final int resS5 = 0x1;
    public static final int resS6 = 0x7;
    public static final int resS7 = 0x10;
    public static final int resS8 = 0x2;
    public static final int resT0 = 0x17;
    public static final int resT1 = 0x2;
    public static final int resT2 = 0x0;
    public static final int resT3 = 0x7;
    public static final int resT5 = 0x2;
    public static final int resT6 = 0x8;
    public static final int resT7 = 0x11;
    public static final int resU0 = 0x18;
    public static final int resU1 = 0x3;
    public static final int resU2 = 0x1;
    /**
     * resU3 is 0xb (11) while resT3 is 7, so positions 8 to 10 are skipped between them. resV3
     * then continues at 0xc (12).
     */
    public static final int resU3 = 0xb;
    public static final int resU4 = 0x0;
    public static final int resU5 = 0x3;
    public static final int resU6 = 0x9;
    public static final int resU7 = 0x12;
    /**
     * resV through resZ restart at 0 and climb to 4. resV equals resF (both 0) and resZ equals
     * resJ (both 4), but they remain independent constants.
     */
    public static final int resV = 0x0;
    public static final int resV0 = 0x19;
    public static final int resV1 = 0x4;
    public static final int resV2 = 0x2;
    public static final int resV3 = 0xc;
    public static final int resV4 = 0x1;
    public static final int resV5 = 0x4;
    public static final int resV6 = 0xa;
    public static final int resV7 = 0x13;
    public static final int resW = 0x1;
    public static final int resW0 = 0x1a;
    public static final int resW1 = 0x5;
    public static final int resW2 = 0x3;
    public static final int resW4 = 0x2;
    public static final int resW5 = 0x5;
    public static final int resW6 = 0xb;
    public static final int resW7 = 0x14;
    public static final int resX = 0x2;
    public static final int resX0 = 0x1b;
    public static final int resX1 = 0x6;
    public static final int resX2 = 0x4;
    /**
     * resX3, resY3 and resZ3 restart at 0 and hold 0, 1 and 2. This is the third run of names
     * ending in 3 to begin from zero.
     */
    public static final int resX3 = 0x0;
    public static final int resX4 = 0x3;
    public static final int resX5 = 0x6;
    public static final int resX6 = 0xc;
    public static final int resX7 = 0x15;
    public static final int resY = 0x3;
    public static final int resY0 = 0x1c;
    public static final int resY1 = 0x7;
    public static final int resY2 = 0x5;
    public static final int resY3 = 0x1;
    public static final int resY4 = 0x4;
    public static final int resY5 = 0x7;
    public static final int resY6 = 0xd;
    public static final int resY7 = 0x16;
    public static final int resZ = 0x4;
    public static final int resZ0 = 0x1d;
    public static final int resZ1 = 0x8;
    public static final int resZ2 = 0x6;
    public static final int resZ3 = 0x2;
    public static final int resZ4 = 0x5;
    public static final int resZ5 = 0x8;
    public static final int resZ6 = 0xe;
    /**
     * resC7 through resZ7 climb by one from 0 to 0x17 (23), with resA7 also 0. A table read at
     * resZ7 needs at least 24 entries.
     */
    public static final int resZ7 = 0x17;
    public static final int resLowA0 = 0x5;
    /**
     * resLowA1 is 0x1e (30), far above resZ1 at 8, so a run cannot be inferred from name order
     * alone. resLowA1 to resLowH1 climb from 30 to 37.
     */
    public static final int resLowA1 = 0x1e;
    public static final int resLowA2 = 0x9;
    public static final int resLowA3 = 0x7;
    public static final int resLowA4 = 0x3;
    public static final int resLowA5 = 0x6;
    public static final int resLowA6 = 0x9;
    /**
     * resLowA7 drops to 0xf (15) after resZ7 reached 0x17. resLowB7 to resLowK7 then climb from
     * 0x10 to 0x19 (25).
     */
    public static final int resLowA7 = 0xf;
    /**
     * resLowA8 through resLowZ8 climb by one from 0x18 (24) to 0x31 (49). resA8 picks up at 0x32
     * (50), so together they span 24 to 59 with the gap noted at resH8.
     */
    public static final int resLowA8 = 0x18;
    public static final int resLowB0 = 0x6;
    public static final int resLowB1 = 0x1f;
    public static final int resLowB2 = 0xa;
    public static final int resLowB3 = 0x8;
    public static final int resLowB4 = 0x4;
    public static final int resLowB5 = 0x7;
    public static final int resLowB7 = 0x10;
    public static final int resLowB8 = 0x19;
    public static final int resLowC0 = 0x7;
    public static final int resLowC1 = 0x20;
    public static final int resLowC2 = 0xb;
    public static final int resLowC3 = 0x9;
    public static final int resLowC4 = 0x6;
    public static final int resLowC5 = 0x8;
    public static final int resLowC6 = 0x0;
    public static final int resLowC7 = 0x11;
    public static final int resLowC8 = 0x1a;
    public static final int resLowD0 = 0x8;
    public static final int resLowD1 = 0x21;
    /**
     * resLowA2 to resLowD2 run 9 to 0xc (12). resLowE2 then jumps to 0xf (15) and resLowF2 follows
     * at 0x10 (16).
     */
    public static final int resLowD2 = 0xc;
    public static final int resLowD3 = 0xa;
    public static final int resLowD4 = 0x7;
    public static final int resLowD5 = 0x9;
    public static final int resLowD6 = 0x1;
    public static final int resLowD7 = 0x12;
    public static final int resLowD8 = 0x1b;
    public static final int resLowE0 = 0x9;
    public static final int resLowE1 = 0x22;
    /**
     * resLowE2 is 0xf, three above resLowD2 at 0xc, so positions 13 and 14 have no name in this
     * run.
     */
    public static final int resLowE2 = 0xf;
    public static final int resLowE3 = 0xb;
    public static final int resLowE4 = 0x8;
    public static final int resLowE5 = 0xa;
    public static final int resLowE6 = 0x2;
    public static final int resLowE7 = 0x13;
    public static final int resLowE8 = 0x1c;
    public static final int resLowF0 = 0xa;
    public static final int resLowF1 = 0x23;
    public static final int resLowF2 = 0x10;
    public static final int resLowF3 = 0xc;
    public static final int resLowF4 = 0x9;
    public static final int resLowF5 = 0xb;
    public static final int resLowF6 = 0x3;
    public static final int resLowF7 = 0x14;
    public static final int resLowF8 = 0x1d;
    public static final int resLowG0 = 0xb;
    public static final int resLowG1 = 0x24;
    public static final int resLowG3 = 0xd;
    public static final int resLowG4 = 0xa;
    public static final int resLowG5 = 0xc;
    public static final int resLowG6 = 0x4;
    public static final int resLowG7 = 0x15;
    public static final int resLowG8 = 0x1e;
    public static final int resLowH0 = 0xc;
    public static final int resLowH1 = 0x25;
    public static final int resLowH2 = 0x0;
    public static final int resLowH3 = 0xe;
    public static final int resLowH5 = 0xd;
    public static final int resLowH6 = 0x5;
    public static final int resLowH7 = 0x16;
    public static final int resLowH8 = 0x1f;
    public static final int resLowI0 = 0xd;
    /**
     * resLowI1 is 0x27 (39) while resLowH1 is 0x25 (37), a step of two. resLowJ1 and resLowK1 then
     * continue at 40 and 41.
     */
    public static final int resLowI1 = 0x27;
    public static final int resLowI3 = 0xf;
    public static final int resLowI5 = 0xe;
    public static final int resLowI6 = 0x6;
    public static final int resLowI7 = 0x17;
    public static final int resLowI8 = 0x20;
    public static final int resLowJ0 = 0xe;
    public static final int resLowJ1 = 0x28;
    public static final int resLowJ3 = 0x10;
    public static final int resLowJ5 = 0xf;
    /**
     * resLowJ6 is 9 right after resLowI6 at 6, so positions 7 and 8 are passed over in the run of
     * lower-case names ending in 6. resLowK6 continues at 0xa.
     */
    public static final int resLowJ6 = 0x9;
    public static final int resLowJ7 = 0x18;
    public static final int resLowJ8 = 0x21;
    public static final int resLowK0 = 0xf;
    public static final int resLowK1 = 0x29;
    /**
     * resLowK3 is 0x13 (19), three above resLowJ3 at 0x10 (16). resLowL3 and resLowM3 continue at
     * 20 and 21.
     */
    public static final int resLowK3 = 0x13;
    public static final int resLowK4 = 0x0;
    public static final int resLowK5 = 0x10;
    public static final int resLowK6 = 0xa;
    public static final int resLowK7 = 0x19;
    public static final int resLowK8 = 0x22;
    /**
     * resLowL through resLowS hold 0 to 7, one apart. resLowV, resLowW and resLowX later restart
     * at 0, 1 and 2.
     */
    public static final int resLowL = 0x0;
    public static final int resLowL0 = 0x10;
    public static final int resLowL3 = 0x14;
    public static final int resLowL4 = 0x1;
    public static final int resLowL5 = 0x11;
    public static final int resLowL8 = 0x23;
    public static final int resLowM = 0x1;
    public static final int resLowM0 = 0x11;
    public static final int resLowM2 = 0x0;
    public static final int resLowM3 = 0x15;
    public static final int resLowM5 = 0x12;
    /**
     * resLowM7 restarts at 0, and resLowN7 to resLowW7 rise to 0xa. resLowX7 then skips to 0xc and
     * resLowY7 to 0xe.
     */
    public static final int resLowM7 = 0x0;
    public static final int resLowM8 = 0x24;
    public static final int resLowN = 0x2;
    public static final int resLowN0 = 0x12;
    public static final int resLowN2 = 0x1;
    public static final int resLowN4 = 0x0;
    public static final int resLowN5 = 0x13;
    public static final int resLowN7 = 0x1;
    public static final int resLowN8 = 0x25;
    public static final int resLowO = 0x3;
    public static final int resLowO0 = 0x13;
    public static final int resLowO1 = 0x0;
    public static final int resLowO2 = 0x2;
    public static final int resLowO3 = 0x0;
    public static final int resLowO4 = 0x1;
    public static final int resLowO5 = 0x14;
    public static final int resLowO6 = 0x0;
    public static final int resLowO7 = 0x2;
    public static final int resLowO8 = 0x26;
    public static final int resLowP = 0x4;
    public static final int resLowP0 = 0x14;
    public static final int resLowP1 = 0x1;
    public static final int resLowP3 = 0x1;
    public static final int resLowP5 = 0x15;
    public static final int resLowP6 = 0x1;
    public static final int resLowP7 = 0x3;
    public static final int resLowP8 = 0x27;
    public static final int resLowQ = 0x5;
    public static final int resLowQ3 = 0x2;
    public static final int resLowQ5 = 0x16;
    public static final int resLowQ6 = 0x2;
    public static final int resLowQ7 = 0x4;
    public static final int resLowQ8 = 0x28;
    public static final int resLowR = 0x6;
    public static final int resLowR1 = 0x0;
    public static final int resLowR4 = 0x0;
    public static final int resLowR5 = 0x17;
    public static final int resLowR6 = 0x3;
    public static final int resLowR7 = 0x5;
    public static final int resLowR8 = 0x29;
    public static final int resLowS = 0x7;
    public static final int resLowS1 = 0x1;
    public static final int resLowS3 = 0x1;
    public static final int resLowS4 = 0x1;
    public static final int resLowS5 = 0x18;
    public static final int resLowS6 = 0x4;
    public static final int resLowS7 = 0x6;
    public static final int resLowS8 = 0x2a;
    /**
     * resLowT0 is 3, the same value as resLowZ0 further down. The lower-case names ending in 0,
     * resLowW0 to resLowZ0, hold 0 to 3.
     */
    public static final int resLowT0 = 0x3;
    public static final int resLowT1 = 0x2;
    public static final int resLowT3 = 0x2;
    public static final int resLowT4 = 0x2;
    public static final int resLowT5 = 0x19;
    public static final int resLowT6 = 0x5;
    public static final int resLowT7 = 0x7;
    public static final int resLowT8 = 0x2b;
    public static final int resLowU3 = 0x3;
    public static final int resLowU5 = 0x1a;
    public static final int resLowU6 = 0x6;
    public static final int resLowU7 = 0x8;
    public static final int resLowU8 = 0x2c;
    public static final int resLowV = 0x0;
    public static final int resLowV3 = 0x4;
    public static final int resLowV4 = 0x0;
    public static final int resLowV5 = 0x1b;
    public static final int resLowV6 = 0x7;
    public static final int resLowV7 = 0x9;
    public static final int resLowV8 = 0x2d;
    public static final int resLowW = 0x1;
    public static final int resLowW0 = 0x0;
    public static final int resLowW3 = 0x6;
    public static final int resLowW4 = 0x1;
    /**
     * resLowW5 is 0x1e (30) while resLowV5 is 0x1b (27), so 28 and 29 are skipped. resLowX5 to
     * resLowZ5 then run 31 to 33.
     */
    public static final int resLowW5 = 0x1e;
    public static final int resLowW6 = 0x8;
    public static final int resLowW7 = 0xa;
    public static final int resLowW8 = 0x2e;
    public static final int resLowX = 0x2;
    public static final int resLowX0 = 0x1;
    public static final int resLowX3 = 0x7;
    public static final int resLowX4 = 0x2;
    public static final int resLowX5 = 0x1f;
    public static final int resLowX6 = 0x9;
    /**
     * resLowX7 is 0xc (12) after resLowW7 at 0xa (10), leaving 11 unnamed in that run.
     */
    public static final int resLowX7 = 0xc;
    public static final int resLowX8 = 0x2f;
    public static final int resLowY0 = 0x2;
    public static final int resLowY3 = 0x8;
    public static final int resLowY5 = 0x20;
    public static final int resLowY7 = 0xe;
    public static final int resLowY8 = 0x30;
    public static final int resLowZ0 = 0x3;
    public static final int resLowZ3 = 0x9;
    public static final int resLowZ4 = 0x0;
    public static final int resLowZ5 = 0x21;
    /**
     * resLowZ8 at 0x31 (49) ends the lower-case run ending in 8; resA8 at 0x32 follows it in
     * value.
     */
    public static final int resLowZ8 = 0x31;
    /**
     * Each table is final only as a reference: any code can write into its elements, and because
     * every reader shares the one array object, such a write is seen everywhere. The tables are
     * built when the class first initializes, which reading a table field triggers but reading an
     * int constant does not. attrSetA holds 28 ids, so its positions run from 0 to 27.
     */
    public static final int[] attrSetA = {
            2130968653, 2130968660, 2130968661, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882,
            2130968883, 2130968922, 2130968952, 2130968953, 2130968989, 2130969121, 2130969128, 2130969134,
            2130969135, 2130969139, 2130969160, 2130969184, 2130969331, 2130969466, 2130969529, 2130969548,
            2130969549, 2130969715, 2130969719, 2130969856, 2130969870 };
    /**
     * attrSetB has a single id, so 0 is its only valid position. The same id, 16842931, is also at
     * position 0 of attrSetUpperD1, attrSetUpperC2 and attrSetUpperT4.
     */
    public static final int[] attrSetB = {16842931};
    public static final int[] attrSetC = {16843071};
    /**
     * attrSetD is empty but not null: its length is 0, and a read at any position, even 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrSetD = {};
    /**
     * attrSetE repeats five of attrSetA's ids, but their positions differ. For example, 2130969870
     * is at position 5 here and at position 27 in attrSetA, so a position found for one table
     * cannot be reused for the other.
     */
    public static final int[] attrSetE = {2130968653, 2130968660, 2130968812, 2130969121, 2130969719, 2130969870};
    public static final int[] attrSetF = {2130969019, 2130969166};
    public static final int[] attrSetG = {16842994, 2130968716, 2130968719, 2130969319, 2130969320, 2130969461, 2130969656, 2130969662};
    /**
     * attrSetH has the same six ids in the same order as attrSetUpperA6, but they are two separate
     * objects. attrSetH == attrSetUpperA6 is false while Arrays.equals on them is true.
     */
    public static final int[] attrSetH = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] attrSetI = {16842960, 16843161};
    public static final int[] attrSetJ = {16843161, 16843849, 16843850, 16843851};
    public static final int[] attrSetK = {16842964, 16843919, 16844096, 2130968989, 2130969020, 2130969309, 2130969310, 2130969704};
    public static final int[] attrSetT = {2130969695, 2130969696, 2130969700, 2130969701};
    public static final int[] attrSetU = {2130969304, 2130969305, 2130969306};
    /**
     * attrSetY is a second empty table, distinct from attrSetD. Both have length 0, so no position
     * is valid in either.
     */
    public static final int[] attrSetY = {};
    public static final int[] attrSetZ = {16843033, 2130969685, 2130969854, 2130969855};
    public static final int[] attrSetUpperA = {16843074, 2130969850, 2130969851, 2130969852};
    public static final int[] attrSetUpperB = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] attrSetUpperC = {
            16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968968, 2130968969,
            2130968970, 2130968971, 2130968973, 2130968974, 2130968975, 2130968976, 2130968993, 2130969058,
            2130969096, 2130969105, 2130969212, 2130969312, 2130969769, 2130969824
    };
    /**
     * attrSetUpperD is the longest table, with 127 ids, so its valid positions run from 0 to 126.
     * It begins with two small ids followed by a long ascending block.
     */
    public static final int[] attrSetUpperD = {
            16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
            2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609,
            2130968610, 2130968611, 2130968616, 2130968619, 2130968620, 2130968621, 2130968622, 2130968646,
            2130968689, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968721, 2130968722,
            2130968756, 2130968767, 2130968825, 2130968826, 2130968827, 2130968829, 2130968830, 2130968831,
            2130968832, 2130968850, 2130968852, 2130968863, 2130968893, 2130968943, 2130968948, 2130968949,
            2130968958, 2130968963, 2130968980, 2130968981, 2130968985, 2130968986, 2130968988, 2130969134,
            2130969153, 2130969315, 2130969316, 2130969317, 2130969318, 2130969321, 2130969322, 2130969323,
            2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969496, 2130969497,
            2130969498, 2130969528, 2130969530, 2130969556, 2130969558, 2130969559, 2130969560, 2130969600,
            2130969605, 2130969607, 2130969608, 2130969673, 2130969674, 2130969732, 2130969792, 2130969794,
            2130969795, 2130969796, 2130969798, 2130969799, 2130969800, 2130969801, 2130969812, 2130969813,
            2130969873, 2130969874, 2130969876, 2130969877, 2130969926, 2130969941, 2130969942, 2130969943,
            2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950
    };
    public static final int[] attrSetUpperE = {2130968654, 2130968664, 2130968665, 2130968667, 2130968668, 2130968669, 2130969136, 2130969137,
            2130969386, 2130969474, 2130969924, 2130969925};
    public static final int[] attrSetUpperR = {16843065, 2130969126, 2130969161, 2130969404, 2130969645, 2130969647, 2130969885, 2130969888,
            2130969893};
    public static final int[] attrSetUpperS = {2130968662, 2130968989, 2130969037, 2130969038, 2130969039, 2130969040, 2130969042, 2130969043,
            2130969044, 2130969129, 2130969396, 2130969465, 2130969489, 2130969491, 2130969492, 2130969570};
    public static final int[] attrSetUpperT = {16843072, 2130969178};
    public static final int[] attrSetUpperU = {
            16843039, 16843040, 16843840, 2130968662, 2130968676, 2130968677, 2130968678, 2130968679,
            2130968680, 2130968682, 2130968683, 2130968684, 2130969114, 2130969338, 2130969339, 2130969340,
            2130969489, 2130969491, 2130969492, 2130969495, 2130969612, 2130969620
    };
    public static final int[] attrSetQ0 = {2130968629};
    public static final int[] attrSetR0 = {2130969555, 2130969643};
    public static final int[] attrSetS0 = {
            16843071, 16843072, 2130968732, 2130968733, 2130968734, 2130968736, 2130968737, 2130968738,
            2130968884, 2130968885, 2130968887, 2130968888, 2130968890
    };
    public static final int[] attrSetU0 = {16843016, 2130968753, 2130968754, 2130968755};
    public static final int[] attrSetV0 = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968759, 2130968760,
            2130968764, 2130968765, 2130968768, 2130968769, 2130968770, 2130968772, 2130968773, 2130968774,
            2130968775, 2130968776, 2130968777, 2130968778, 2130968783, 2130968784, 2130968785, 2130968787,
            2130968805, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130969005,
            2130969127, 2130969140, 2130969145, 2130969573, 2130969612, 2130969620, 2130969652, 2130969814,
            2130969829
    };
    public static final int[] attrSetL1 = {2130968758, 2130968779, 2130968780, 2130968781, 2130969609, 2130969663, 2130969665};
    public static final int[] attrSetM1 = {2130969162, 2130969164, 2130969165};
    public static final int[] attrSetN1 = {2130968801, 2130968804};
    public static final int[] attrSetQ1 = {2130968802, 2130969369, 2130969610};
    public static final int[] attrSetU1 = {
            2130968816, 2130968817, 2130968818, 2130968891, 2130969022, 2130969023, 2130969024, 2130969025,
            2130969026, 2130969027, 2130969028, 2130969029, 2130969036, 2130969107, 2130969390, 2130969585,
            2130969587, 2130969705, 2130969856, 2130969858, 2130969859, 2130969866, 2130969869, 2130969872
    };
    public static final int[] attrSetV1 = {2130969227, 2130969228};
    public static final int[] attrSetW1 = {16843173, 16843551, 16844359, 2130968630, 2130969208};
    public static final int[] attrSetX1 = {16843015, 2130968713, 2130968723, 2130968724};
    /**
     * attrSetY1 and attrSetUpperB1 match through their first 13 ids. attrSetUpperB1 then inserts
     * 16843189 and 16843190, so 16843551 is at position 13 here but at 15 there, and later shared
     * ids are offset as well.
     */
    public static final int[] attrSetY1 = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968636,
            2130968671, 2130968672, 2130968673, 2130968751, 2130968873, 2130968874, 2130968967, 2130969076,
            2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084,
            2130969085, 2130969086, 2130969087, 2130969088, 2130969090, 2130969091, 2130969092, 2130969093,
            2130969094, 2130969117, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237,
            2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245,
            2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253,
            2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269,
            2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277,
            2130969279, 2130969280, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969294, 2130969308, 2130969455, 2130969456, 2130969504, 2130969515, 2130969521,
            2130969550, 2130969551, 2130969552, 2130969896, 2130969898, 2130969900, 2130969931
    };
    /**
     * attrSetZ1 shares its first id, 16842948, with attrSetY1, but its next ids, 16842965 to
     * 16842969, are not in attrSetY1. Positions in the two tables therefore part ways from
     * position 1.
     */
    public static final int[] attrSetZ1 = {
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968671, 2130968672, 2130968673,
            2130968751, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130968870, 2130968873,
            2130968874, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082,
            2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969090, 2130969091,
            2130969092, 2130969093, 2130969094, 2130969117, 2130969220, 2130969232, 2130969233, 2130969234,
            2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242,
            2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250,
            2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258,
            2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266,
            2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274,
            2130969275, 2130969276, 2130969277, 2130969279, 2130969280, 2130969284, 2130969285, 2130969286,
            2130969287, 2130969288, 2130969289, 2130969290, 2130969294, 2130969299, 2130969308
    };
    public static final int[] attrSetUpperA1 = {2130968876, 2130969520};
    /**
     * attrSetUpperB1 omits 2130969250 and 2130969273, which attrSetY1 contains. Each omission
     * shifts the following ids one place closer to the start relative to attrSetY1.
     */
    public static final int[] attrSetUpperB1 = {
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968635, 2130968636, 2130968671, 2130968672, 2130968673, 2130968751, 2130968869, 2130968873,
            2130968874, 2130968941, 2130968967, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088,
            2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969117, 2130969232, 2130969233,
            2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241,
            2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249,
            2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258,
            2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266,
            2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969274, 2130969275,
            2130969276, 2130969277, 2130969279, 2130969280, 2130969284, 2130969285, 2130969286, 2130969287,
            2130969288, 2130969289, 2130969290, 2130969294, 2130969308, 2130969455, 2130969456, 2130969504,
            2130969515, 2130969521, 2130969552, 2130969898, 2130969900
    };
    public static final int[] attrSetUpperC1 = {2130969207, 2130969703};
    public static final int[] attrSetUpperD1 = {16842931, 2130969224, 2130969225, 2130969226, 2130969278, 2130969292, 2130969293};
    public static final int[] attrSetUpperE1 = {2130968644, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968923, 2130968924, 2130968925, 2130969400};
    public static final int[] attrSetUpperF1 = {2130968642, 2130968643, 2130968670, 2130968824, 2130968972, 2130969113, 2130969672, 2130969835};
    /**
     * attrSetUpperG1 holds just 2130968989. That id also sits at position 11 of attrSetA, 3 of
     * attrSetK and 1 of attrSetUpperH1, so the same id has a different position in each table.
     */
    public static final int[] attrSetUpperG1 = {2130968989};
    public static final int[] attrSetUpperH1 = {2130968815, 2130968989, 2130969030, 2130969127, 2130969652, 2130969657};
    public static final int[] attrSetUpperN1 = {2130968674, 2130968675};
    public static final int[] attrSetUpperQ1 = {16842766, 2130968662, 2130968663, 2130968688, 2130968989, 2130969005, 2130969045, 2130969050, 2130969127, 2130969138, 2130969388, 2130969546, 2130969573, 2130969612, 2130969620, 2130969652, 2130969917};
    /**
     * attrSetG2 holds only the first id of attrSetUpperN1, so position 0 gives 2130968674 in both
     * tables.
     */
    public static final int[] attrSetG2 = {2130968674};
    public static final int[] attrSetI2 = {2130969195, 2130969313};
    public static final int[] attrSetJ2 = {2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103};
    public static final int[] attrSetK2 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969095, 2130969104, 2130969105, 2130969106, 2130969905};
    public static final int[] attrSetL2 = {16843017, 16843264, 2130969108};
    public static final int[] attrSetP2 = {16842755, 16842960, 16842961};
    /**
     * attrSetQ2 is attrSetP2 without its middle id 16842960. As a result, 16842961 is at position
     * 1 here and at position 2 in attrSetP2.
     */
    public static final int[] attrSetQ2 = {16842755, 16842961};
    public static final int[] attrSetR2 = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
    };
    public static final int[] attrSetS2 = {16843173, 16844052};
    public static final int[] attrSetT2 = {2130968632, 2130968685, 2130968707, 2130968892, 2130968912, 2130969154, 2130969155, 2130969156, 2130969157, 2130969487, 2130969575, 2130969576, 2130969580, 2130969933};
    public static final int[] attrSetU2 = {2130969338, 2130969339, 2130969340, 2130969489, 2130969491, 2130969492, 2130969495};
    public static final int[] attrSetV2 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968915, 2130969110, 2130969455, 2130969457, 2130969896, 2130969898, 2130969900};
    /**
     * attrSetW2 and attrSetY2 agree through position 15. attrSetY2 then has 2130969934, which
     * attrSetW2 lacks, so 2130969935 is at position 16 in attrSetW2 and 17 in attrSetY2.
     */
    public static final int[] attrSetW2 = {
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968915, 2130969110, 2130969455, 2130969457, 2130969898, 2130969900, 2130969935,
            2130969936, 2130969937, 2130969938, 2130969939
    };
    public static final int[] attrSetX2 = {2130968915, 2130968967, 2130969110, 2130969205, 2130969457, 2130969504, 2130969509, 2130969510, 2130969511, 2130969512, 2130969666, 2130969898};
    public static final int[] attrSetY2 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968915, 2130969110, 2130969455, 2130969457, 2130969898, 2130969900, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938};
    public static final int[] attrSetZ2 = {2130969110, 2130969457, 2130969458, 2130969459, 2130969476, 2130969478, 2130969479, 2130969902, 2130969903, 2130969904, 2130969928, 2130969929, 2130969930};
    public static final int[] attrSetUpperA2 = {
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968671, 2130968672, 2130968673, 2130968751, 2130968873, 2130968874, 2130969117, 2130969232,
            2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240,
            2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248,
            2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256,
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264,
            2130969265, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273,
            2130969274, 2130969275, 2130969276, 2130969277, 2130969279, 2130969280, 2130969284, 2130969285,
            2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969294, 2130969308, 2130969387,
            2130969393, 2130969403, 2130969408
        };
    public static final int[] attrSetUpperB2 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968953, 2130968961, 2130969394, 2130969651};
    public static final int[] attrSetUpperC2 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] attrSetUpperD2 = {2130969159, 2130969163};
    public static final int[] attrSetUpperE2 = {16843436, 16843437};
    public static final int[] attrSetUpperF2 = {2130968655, 2130968656, 2130968657, 2130968658};
    public static final int[] attrSetUpperK2 = {2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346};
    public static final int[] attrSetUpperL2 = {16843296, 16843916, 2130969658, 2130969659, 2130969660, 2130969661};
    public static final int[] attrSetUpperS2 = {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968662, 2130968663, 2130968900,
            2130968989, 2130969139, 2130969141, 2130969142, 2130969143, 2130969146, 2130969147, 2130969573,
            2130969612, 2130969620, 2130969707, 2130969708, 2130969871
    };
    /**
     * attrSetN3 shares two ids with attrSetL1 at different places: 2130969609 is at position 1
     * here and 4 there, and 2130969665 is at 2 here and 6 there.
     */
    public static final int[] attrSetN3 = {2130968757, 2130969609, 2130969665};
    public static final int[] attrSetR3 = {16843277, 2130968928, 2130968929, 2130968930, 2130968931, 2130969472, 2130969557, 2130969952, 2130969953, 2130969954};
    public static final int[] attrSetUpperA3 = {16843191, 16843192, 16843193, 16843194, 2130969176, 2130969188, 2130969189, 2130969196, 2130969197, 2130969201};
    public static final int[] attrSetUpperL3 = {16843237, 2130968735, 2130968759, 2130968761, 2130968762, 2130968763, 2130968764, 2130969573, 2130969612, 2130969620, 2130969697, 2130969707, 2130969708};
    public static final int[] attrSetUpperW3 = {16843015, 2130968713, 2130968715, 2130968717, 2130968718, 2130968723, 2130968750, 2130968766, 2130969009, 2130969015, 2130969919};
    public static final int[] attrSetH4 = {2130969698, 2130969699};
    public static final int[] attrSetI4 = {2130968954, 2130968959, 2130968960, 2130968962, 2130969213};
    /**
     * Both ids of attrSetJ4 also appear in attrSetUpperW3: 2130968723 at position 5 and 2130969919
     * at position 10, which is its last.
     */
    public static final int[] attrSetJ4 = {2130968723, 2130969919};
    /**
     * attrSetM4's pair 2130969612, 2130969620 recurs inside many larger tables. It sits at
     * positions 8 and 9 of attrSetN6 and 7 and 8 of attrSetB6, while here it is at 0 and 1.
     */
    public static final int[] attrSetM4 = {2130969612, 2130969620};
    public static final int[] attrSetP4 = {2130969838, 2130969839, 2130969840, 2130969889, 2130969890, 2130969891};
    public static final int[] attrSetQ4 = {16843958, 16844159, 2130969312};
    public static final int[] attrSetU4 = {16842804, 16844159, 2130969312};
    public static final int[] attrSetY4 = {2130968803, 2130969206};
    public static final int[] attrSetUpperB4 = {2130969332, 2130969334, 2130969465, 2130969716, 2130969857};
    public static final int[] attrSetUpperH4 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] attrSetUpperI4 = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968631, 2130968877,
            2130969146, 2130969147, 2130969475, 2130969646, 2130969879
    };
    public static final int[] attrSetUpperJ4 = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969545, 2130969709
    };
    public static final int[] attrSetUpperK4 = {2130969409, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414};
    public static final int[] attrSetUpperL4 = {2130968635, 2130968636, 2130968967, 2130969454, 2130969456, 2130969504, 2130969550, 2130969551, 2130969552, 2130969898};
    public static final int[] attrSetUpperM4 = {2130969477, 2130969480};
    public static final int[] attrSetUpperN4 = {2130968639, 2130968914, 2130969220, 2130969415, 2130969455, 2130969653};
    public static final int[] attrSetUpperO4 = {2130968933, 2130969221};
    public static final int[] attrSetUpperP4 = {2130969766, 2130969767, 2130969768};
    public static final int[] attrSetUpperQ4 = {16843093, 16843097, 16843173, 2130969337, 2130969612};
    public static final int[] attrSetUpperR4 = {
            2130968662, 2130968989, 2130969174, 2130969175, 2130969180, 2130969181, 2130969185, 2130969186,
            2130969187, 2130969199, 2130969200, 2130969201, 2130969211, 2130969395
    };
    public static final int[] attrSetUpperS4 = {2130969120, 2130969183, 2130969397, 2130969489, 2130969495};
    public static final int[] attrSetUpperT4 = {
            16842931, 16842964, 16842973, 16843039, 2130968691, 2130968959, 2130968960, 2130968978,
            2130968989, 2130969120, 2130969175, 2130969177, 2130969179, 2130969180, 2130969181, 2130969182,
            2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
            2130969198, 2130969201, 2130969202, 2130969395, 2130969612, 2130969620, 2130969710, 2130969711,
            2130969712, 2130969713, 2130969880
        };
    public static final int[] attrSetUpperB5 = {2130968799, 2130969764};
    public static final int[] attrSetUpperC5 = {
            2130968645, 2130968964, 2130968965, 2130968966, 2130969311, 2130969383, 2130969392, 2130969460,
            2130969470, 2130969482, 2130969574, 2130969680, 2130969681, 2130969682, 2130969683, 2130969684,
            2130969881, 2130969882, 2130969883
    };
    public static final int[] attrSetUpperD5 = {16843126, 16843465, 2130969486};
    public static final int[] attrSetUpperE5 = {2130969694};
    public static final int[] attrSetUpperF5 = {16842972, 16843551, 2130969266, 2130969455, 2130969931};
    public static final int[] attrSetUpperG5 = {2130969369};
    public static final int[] attrSetUpperI5 = {2130969405, 2130969922};
    public static final int[] attrSetUpperJ5 = {2130969488, 2130969494};
    public static final int[] attrSetUpperK5 = {16842948, 16842987, 16842993, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969222, 2130969572, 2130969671, 2130969686 };
    public static final int[] attrSetUpperL5 = {2130969168};
    public static final int[] attrSetUpperN5 = {2130968681};
    public static final int[] attrSetUpperP5 = {
            16842970, 16843039, 16843296, 16843364, 2130968805, 2130968868, 2130968935, 2130969115,
            2130969148, 2130969219, 2130969553, 2130969554, 2130969598, 2130969599, 2130969714, 2130969723,
            2130969932
    };
    public static final int[] attrSetUpperQ5 = {
            2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968901, 2130968902, 2130968903,
            2130968904, 2130968905
    };
    public static final int[] attrSetB6 = { 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130969612, 2130969620, 2130969707, 2130969708 };
    public static final int[] attrSetL6 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969118, 2130969119, 2130969209, 2130969210, 2130969836, 2130969837, 2130969841, 2130969842, 2130969843, 2130969847, 2130969848, 2130969849, 2130969853, 2130969885, 2130969886, 2130969887, 2130969892 };
    public static final int[] attrSetM6 = {2130969668, 2130969669, 2130969670 };
    public static final int[] attrSetN6 = {16843039, 2130968613, 2130968637, 2130968659, 2130968662, 2130968663, 2130968989, 2130969384, 2130969612, 2130969620 };
    public static final int[] attrSetY6 = {16842930, 16843126, 16843131, 16843362, 2130969529 };
    public static final int[] attrSetZ6 = {16842960, 2130968875 };
    /**
     * attrSetUpperA6 duplicates attrSetH's contents in its own object, so writing into one leaves
     * the other unchanged.
     */
    public static final int[] attrSetUpperA6 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
    /**
     * 16843161, the only id here, is at position 1 of attrSetI and position 0 of attrSetJ.
     */
    public static final int[] attrSetUpperB6 = {16843161 };
    public static final int[] attrSetUpperC6 = {2130968936 };
    public static final int[] attrSetUpperD6 = {
        16843044, 16843045, 16843074, 2130969655, 2130969679, 2130969728, 2130969729, 2130969733, 2130969844, 2130969845, 2130969846, 2130969884, 2130969894, 2130969895
    };
    public static final int[] attrSetUpperE6 = {2130969919 };
    public static final int[] attrSetUpperG6 = {16842754, 16842994, 16843087 };
    /**
     * attrSetUpperK6 holds 26 ids at positions 0 to 25. Its ascending run skips 2130969758 and
     * 2130969760, so the ids are not contiguous.
     */
    public static final int[] attrSetUpperK6 = {
        2130969736, 2130969737, 2130969738, 2130969739, 2130969740,
        2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 2130969752,
        2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969759, 2130969761, 2130969762, 2130969763 };
    public static final int[] attrSetL7 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969096, 2130969105, 2130969769, 2130969824 };
    public static final int[] attrSetZ7 = {2130969819 };
    public static final int[] attrSetUpperB7 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968696, 2130968697,
        2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968906, 2130968907,
        2130968908, 2130968909, 2130968910, 2130968911, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969010,
        2130969011, 2130969012, 2130969013, 2130969014, 2130969016, 2130969017, 2130969021, 2130969122, 2130969123, 2130969124, 2130969125,
        2130969130, 2130969131, 2130969132, 2130969133, 2130969499, 2130969500, 2130969501, 2130969502, 2130969503, 2130969517, 2130969518,
        2130969519, 2130969542, 2130969543, 2130969544, 2130969612, 2130969620, 2130969689, 2130969690, 2130969691, 2130969692, 2130969693,
        2130969720, 2130969721, 2130969722
    };
    public static final int[] attrSetP8 = {16842804, 2130969003, 2130969004 };
    public static final int[] attrSetT8 = {
        16842927, 16843072, 2130968714, 2130968813, 2130968814, 2130968878,
        2130968879, 2130968880, 2130968881, 2130968882, 2130968883, 2130969331, 2130969333, 2130969385, 2130969395, 2130969463, 2130969464,
        2130969529, 2130969715, 2130969717, 2130969718, 2130969856, 2130969860, 2130969861, 2130969862, 2130969863, 2130969864, 2130969865,
        2130969867, 2130969868 };
    public static final int[] attrSetU8 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968662 };
    public static final int[] attrSetV8 = { 16843552, 16843553, 16843554, 16843555,
        16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969896
    };
    public static final int[] attrSetW8 = {
        16842960, 2130968652, 2130968871, 2130968872, 2130968983, 2130969221,
        2130969452, 2130969504, 2130969687, 2130969897, 2130969899 };
    public static final int[] attrSetX8 = {2130968875, 2130969566, 2130969567, 2130969568, 2130969569 };
    public static final int[] attrSetY8 = {16842752, 16842970, 2130969490, 2130969493, 2130969834 };
    public static final int[] attrSetZ8 = {16842964, 2130968662, 2130968663 };
    public static final int[] attrSetA9 = {16842948 };
    /**
     * attrSetB9 has three ids at positions 0 to 2. It shares its first id, 16842960, with
     * attrSetZ6, attrSetI and attrSetW8.
     */
    public static final int[] attrSetB9 = {16842960, 16842994, 16842995};


    /**
     * The public no-argument constructor sets no state, since the class has no instance fields.
     * Because the class is final, nothing can extend it, and an instance gives no access beyond
     * what the static fields already provide.
     */
    public ResourceIds() {
        // This explicit call to Object's constructor is the same call Java makes implicitly when a
        // constructor omits it.
        super();
    }

}
