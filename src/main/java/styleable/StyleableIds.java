/*
 * Holds attribute-id arrays and index constants, all assigned exactly once in the static
 * initializer. The index constants form three groups that each start at zero: six indexes, two
 * with the h prefix and four with the k prefix.
 */
package styleable;

public final class StyleableIds {
    public static final int firstIndex;
    public static final int secondIndex;
    public static final int thirdIndex;
    public static final int fourthIndex;
    public static final int fifthIndex;
    public static final int sixthIndex;
    public static final int hFirstIndex;
    public static final int hSecondIndex;
    public static final int kFirstIndex;
    public static final int kSecondIndex;
    public static final int kThirdIndex;
    public static final int kFourthIndex;
    public static final int[] frameAttrs;
    public static final int[] hintAttrs;
    public static final int[] textAttrs;
    public static final int[] scrollAttrs;
    public static final int[] layoutAttrs;
    public static final int[] bodyAttrs;
    public static final int[] listAttrs;
    public static final int[] tabAttrs;
    public static final int[] ratingAttrs;
    public static final int[] viewAttrs;

    static {
        // Each group counts up from 0 in steps of one, so an index equals its position in an
        // array; sixthIndex is 5, the last slot of a six-element array.
        firstIndex = 0;
        secondIndex = 1;
        thirdIndex = 2;
        fourthIndex = 3;
        fifthIndex = 4;
        sixthIndex = 5;
        hFirstIndex = 0;
        hSecondIndex = 1;
        kFirstIndex = 0;
        kSecondIndex = 1;
        kThirdIndex = 2;
        kFourthIndex = 3;
        // frameAttrs and ratingAttrs hold the same six values in the same order, so a given index
        // reads the same value from both.
        frameAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        hintAttrs = new int[]{16842960, 16843161};
        textAttrs = new int[]{16843161, 16843849, 16843850, 16843851};
        // scrollAttrs and tabAttrs share the same first value.
        scrollAttrs = new int[]{16843173, 16843551, 2130968620};
        layoutAttrs = new int[]{2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949};
        bodyAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968942, 2130968950, 2130968951, 2130968952,
                2130969421};
        listAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
                16844049, 16844050, 16844051};
        tabAttrs = new int[]{16843173, 16844052};
        ratingAttrs = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
        // viewAttrs has a single element, the same value found at index 1 of hintAttrs and index 0
        // of textAttrs.
        viewAttrs = new int[]{16843161};
    }
}
