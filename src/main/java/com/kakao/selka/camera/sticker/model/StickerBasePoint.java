/*
 * Anchor points a sticker item is placed against, each carrying a fixed int returned by value().
 * Names starting with F go with face items and names starting with B with background items;
 * StickerItemDeserializer checks this prefix against the sticker type and swaps in F_CENTER or
 * B_CENTER on a mismatch.
 */
package com.kakao.selka.camera.sticker.model;

public enum StickerBasePoint {
    /**
     * The numbers count up from 0 with no gaps, so F_FEATURE_n holds n - 1, e.g. F_FEATURE_1 is 0
     * and F_FEATURE_68 is 67.
     */
    F_FEATURE_1(0),
    F_FEATURE_2(1),
    F_FEATURE_3(2),
    F_FEATURE_4(3),
    F_FEATURE_5(4),
    F_FEATURE_6(5),
    F_FEATURE_7(6),
    F_FEATURE_8(7),
    F_FEATURE_9(8),
    F_FEATURE_10(9),
    F_FEATURE_11(10),
    F_FEATURE_12(11),
    F_FEATURE_13(12),
    F_FEATURE_14(13),
    F_FEATURE_15(14),
    F_FEATURE_16(15),
    F_FEATURE_17(16),
    F_FEATURE_18(17),
    F_FEATURE_19(18),
    F_FEATURE_20(19),
    F_FEATURE_21(20),
    F_FEATURE_22(21),
    F_FEATURE_23(22),
    F_FEATURE_24(23),
    F_FEATURE_25(24),
    F_FEATURE_26(25),
    F_FEATURE_27(26),
    F_FEATURE_28(27),
    F_FEATURE_29(28),
    F_FEATURE_30(29),
    F_FEATURE_31(30),
    F_FEATURE_32(31),
    F_FEATURE_33(32),
    F_FEATURE_34(33),
    F_FEATURE_35(34),
    F_FEATURE_36(35),
    F_FEATURE_37(36),
    F_FEATURE_38(37),
    F_FEATURE_39(38),
    F_FEATURE_40(39),
    F_FEATURE_41(40),
    F_FEATURE_42(41),
    F_FEATURE_43(42),
    F_FEATURE_44(43),
    F_FEATURE_45(44),
    F_FEATURE_46(45),
    F_FEATURE_47(46),
    F_FEATURE_48(47),
    F_FEATURE_49(48),
    F_FEATURE_50(49),
    F_FEATURE_51(50),
    F_FEATURE_52(51),
    F_FEATURE_53(52),
    F_FEATURE_54(53),
    F_FEATURE_55(54),
    F_FEATURE_56(55),
    F_FEATURE_57(56),
    F_FEATURE_58(57),
    F_FEATURE_59(58),
    F_FEATURE_60(59),
    F_FEATURE_61(60),
    F_FEATURE_62(61),
    F_FEATURE_63(62),
    F_FEATURE_64(63),
    F_FEATURE_65(64),
    F_FEATURE_66(65),
    F_FEATURE_67(66),
    F_FEATURE_68(67),
    /**
     * Named face points continue the numbering at 68, right after the 68 feature points.
     */
    F_EYE(68),
    F_EYE_L(69),
    F_EYE_R(70),
    F_NOSE(71),
    F_MOUTH(72),
    F_TOP(73),
    F_BOTTOM(74),
    F_LEFT(75),
    F_RIGHT(76),
    F_CENTER(77),
    /**
     * Background points take the last values, 78 to 82.
     */
    B_TOP(78),
    B_LEFT(79),
    B_RIGHT(80),
    B_BOTTOM(81),
    B_CENTER(82);

    private int num;

    StickerBasePoint(int i) {
        num = i;
    }

    /**
     * Returns the number given at declaration, which stays the same if constants are reordered,
     * unlike ordinal().
     */
    public int value() {
        return num;
    }
}
