package com.amazon.whisperlink.util;

import unnamed.IntValueEnum;

/**
 * Util class for Thrift Enum type binary-field. Below methods can be
 * used for Bitfields independent of the Enum type.
 * NOTE: These does not guarantee the generic type if the same bitfield is type casted with another type.
 *
 */
public class ThriftEnumBitFieldUtil {

    /**
     * Initialise a new bitfield with the values given in parameter.
     *
     * @param <T>    The enum type
     * @param values The values of enum type of which the bit field is to be initialised.
     * @return the returned bitfield is typed-casted to enum type provided using generic type T.
     * NOTE: GENERIC TYPE OF ENUM IS NOT GUARANTEED if same bitfield is cast to any type.
     */
    public static <T extends IntValueEnum> int newBitfield(T... values) {
        // Initialise with empty bitfield.
        int bitfield = 0;
        // With no values the result is 0.
        return add(bitfield, values);
    }

    /**
     * Add the values provided in parameter to the given bitfield
     *
     * @param bitfield The bitfield to which the enum values are to be added.
     * @param values   The values of enum type to add.
     * @param <T>      Enum type
     * @return The bitfield after adding enum values
     * NOTE: GENERIC TYPE OF ENUM IS NOT GUARANTEED if same bitfield is cast to any type.
     */
    public static <T extends IntValueEnum> int add(int bitfield, T... values) {
        for (T value : values) {
            // Values are OR-ed in, so repeating a value or adding one already set changes nothing.
            // For example, values 1 and 4 give 5, and adding 4 again still gives 5. A null array
            // or element throws NullPointerException.
            bitfield |= value.getValue();
        }
        return bitfield;
    }

    /**
     * Remove the values provided in parameter to the bitfield.
     *
     * @param bitfield The bitfield from which the given enum values are to be removed.
     * @param values   The enum values to be removed from the bitfield.
     * @param <T>      Enum type
     * @return The resultant bitfield.
     * NOTE: GENERIC TYPE OF ENUM IS NOT GUARANTEED if same bitfield is cast to any type.
     */
    public static <T extends IntValueEnum> int remove(int bitfield, T... values) {
        for (T value : values) {
            bitfield &= ~value.getValue();
        }
        return bitfield;
    }

    /**
     * Checks if the value provided in parameter is present in the given bitfield,
     * such as (bitfield & field) == field.
     *
     * @param bitfield The bitfield in which the values are to be checked.
     * @param value    The enum value to be checked.
     * @param <T>      Enum type
     * @return true if the enum value is present in bitfield, else false.
     */
    public static <T extends IntValueEnum> boolean contains(int bitfield, T value) {
        return containsAll(bitfield, value);
    }

    /**
     * Checks if any one of the values provided in parameter are present in the given bitfield.
     *
     * @param bitfield The bitfield in which the values are to be checked.
     * @param values   The enum values to be checked.
     * @param <T>      Enum type
     * @return true if any of the enum values is present in bitfield, else false.
     */
    public static <T extends IntValueEnum> boolean containsAny(int bitfield, T... values) {
        int field = newBitfield(values);
        // True when at least one requested bit is set. With no values it is always false.
        return (bitfield & field) != 0;
    }


    /**
     * Checks if all of the values provided in parameter are present in the given bitfield.
     *
     * @param bitfield The bitfield in which the values are to be checked.
     * @param values   The enum values to be checked.
     * @param <T>      Enum type
     * @return true if all the enum values are present in bitfield, else false.
     */
    public static <T extends IntValueEnum> boolean containsAll(int bitfield, T... values) {
        int field = newBitfield(values);
        // For example, bitfield 7 contains 1 and 4, since 7 & 5 == 5. With no values the field is
        // 0, so the result is always true.
        return (bitfield & field) == field;
    }

    /**
     * Checks if only the values provided in parameter are present in the given bitfield.
     *
     * @param bitfield The bitfield in which the values are to be checked.
     * @param values   The enum values to be checked.
     * @param <T>      Enum type
     * @return true if only the all enum values are present in bitfield, else false.
     */
    public static <T extends IntValueEnum> boolean containsOnly(int bitfield, T... values) {
        int onlyField = newBitfield(values);
        // Exact match only: with values 1 and 4, bitfield 7 gives false and bitfield 5 gives true.
        // With no values only 0 matches.
        return bitfield == onlyField;
    }

    /**
     * @param bitfield The bitfield which is to be checked.
     * @return true if the bitfield value is 0 or else false.
     */
    public static boolean isEmpty(int bitfield) {
        return bitfield == 0;
    }
}
