/*
 * Holds seven int arrays and five int constants whose values are 0, 1 or 2. Final fixes each array
 * reference but not its elements, so a write to an element changes it for every reader.
 */
package app.res;

public final class StyleableResources {
    public static final int[] firstStyleable = new int[]{16843173, 16843551, 2130968620};
    public static final int[] secondStyleable = new int[]{2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949};
    public static final int[] thirdStyleable = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968942, 2130968950, 2130968951, 2130968952, 2130969421};
    public static final int[] fourthStyleable = new int[]{16842755, 16842960, 16842961};
    /**
     * Repeats the first and last elements of fourthStyleable, in the same order.
     */
    public static final int[] fifthStyleable = new int[]{16842755, 16842961};
    public static final int[] sixthStyleable = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] seventhStyleable = new int[]{16843173, 16844052};
    public static final int index0 = 0;
    public static final int index1 = 1;
    public static final int index2 = 2;
    public static final int altIndex0 = 0;
    public static final int altIndex1 = 1;

}
