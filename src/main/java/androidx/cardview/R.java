package androidx.cardview;

public final class R {

    private R() {}

    public static final class attr {

        /**
         * The color of the card's background.
         *
         */
        public static final int cardBackgroundColor = 2130968684;

        /**
         * The radius in dp of the card's corners.
         *
         */
        public static final int cardCornerRadius = 2130968685;

        /**
         * The initial elevation in dp of the card relative from its parent.
         *
         */
        public static final int cardElevation = 2130968686;

        /**
         * The maximum elevation in dp of the card.
         *
         */
        public static final int cardMaxElevation = 2130968687;

        /**
         * Whether CardView should add inner padding to make sure
         * Card's don't overlap if they have shadows.
         *
         */
        public static final int cardPreventCornerOverlap = 2130968688;

        /**
         * Whether CardView should add extra padding to content to avoid overlaps with the CardView
         * corners.
         *
         */
        public static final int cardUseCompatPadding = 2130968689;

        /**
         * Get or set padding within the card, as a dimension value. This padding is used on all four
         * sides or overridden by more specific padding dimensions.
         *
         */
        public static final int contentPadding = 2130968759;

        /**
         * Get or set padding within the card's bottom edge, as a dimension value. This area does not paint
         * card background.
         *
         */
        public static final int contentPaddingBottom = 2130968760;

        /**
         * Get or set padding within the card's left edge, as a dimension value. This area does not paint
         * card background.
         *
         */
        public static final int contentPaddingLeft = 2130968761;

        /**
         * Get or set padding within the card's right edge, as a dimension value. This area does not paint
         * card background.
         *
         */
        public static final int contentPaddingRight = 2130968762;

        /**
         * Get or set padding within the card's top edge, as a dimension value. This area does not paint
         * card background.
         *
         */
        public static final int contentPaddingTop = 2130968763;

        /**
         * Defines the default style resource for CardView.
         */
        public static final int cardViewStyle = 2130968690;

        private attr() {}
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099694;
        public static final int cardview_light_background = 2131099695;
        public static final int cardview_shadow_end_color = 2131099696;
        public static final int cardview_shadow_start_color = 2131099697;

        private color() {}
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165264;
        public static final int cardview_default_elevation = 2131165265;
        public static final int cardview_default_radius = 2131165266;

        private dimen() {}
    }

    public static final class style {
        public static final int Base_CardView = 2131820557;

        public static final int CardView = 2131820741;

        public static final int CardView_Dark = 2131820742;

        public static final int CardView_Light = 2131820743;

        private style() {}
    }

    public static final class styleable {

        /**
         * Attributes that can be used with a CardView.
         *
         * <p>Includes the following attributes:</p>
         *
         * <table>
         * <colgroup>
         * <col style="width: 25%" />
         * <col />
         * </colgroup>
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CardView_android_minWidth androidminWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_android_minHeight androidminHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardBackgroundColor com.galletor.galletor:cardBackgroundColor}</code></td><td>The color of the card's background.</td></tr>
         * <tr><td><code>{@link #CardView_cardCornerRadius com.galletor.galletor:cardCornerRadius}</code></td><td>The radius in dp of the card's corners.</td></tr>
         * <tr><td><code>{@link #CardView_cardElevation com.galletor.galletor:cardElevation}</code></td><td>The initial elevation in dp of the card relative from its parent.</td></tr>
         * <tr><td><code>{@link #CardView_cardMaxElevation com.galletor.galletor:cardMaxElevation}</code></td><td>The maximum elevation in dp of the card.</td></tr>
         * <tr><td><code>{@link #CardView_cardPreventCornerOverlap com.galletor.galletor:cardPreventCornerOverlap}</code></td><td>Whether CardView should add inner padding to make sure
         * Card's don't overlap if they have shadows.</td></tr>
         * <tr><td><code>{@link #CardView_cardUseCompatPadding com.galletor.galletor:cardUseCompatPadding}</code></td><td>Whether CardView should add extra padding to content to avoid overlaps with the CardView
         * corners.</td></tr>
         * <tr><td><code>{@link #CardView_contentPadding com.galletor.galletor:contentPadding}</code></td><td>Get or set padding within the card, as a dimension value.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingBottom com.galletor.galletor:contentPaddingBottom}</code></td><td>Get or set padding within the card's bottom edge, as a dimension value.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingLeft com.galletor.galletor:contentPaddingLeft}</code></td><td>Get or set padding within the card's left edge, as a dimension value.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingRight com.galletor.galletor:contentPaddingRight}</code></td><td>Get or set padding within the card's right edge, as a dimension value.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingTop com.galletor.galletor:contentPaddingTop}</code></td><td>Get or set padding within the card's top edge, as a dimension value.</td></tr>
         * </table>
         * @see #CardView_android_minWidth
         * @see #CardView_android_minHeight
         * @see #CardView_cardBackgroundColor
         * @see #CardView_cardCornerRadius
         * @see #CardView_cardElevation
         * @see #CardView_cardMaxElevation
         * @see #CardView_cardPreventCornerOverlap
         * @see #CardView_cardUseCompatPadding
         * @see #CardView_contentPadding
         * @see #CardView_contentPaddingBottom
         * @see #CardView_contentPaddingLeft
         * @see #CardView_contentPaddingRight
         * @see #CardView_contentPaddingTop
         */
        public static final int[] CardView = {
                0x0101013f, 0x01010140, 0x7f04006c,
                0x7f04006d, 0x7f04006e, 0x7f04006f,
                0x7f040070, 0x7f040071, 0x7f0400b7,
                0x7f0400b8, 0x7f0400b9, 0x7f0400ba,
                0x7f0400bb
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minWidth
         */
        public static final int CardView_android_minWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name android:minHeight
         */
        public static final int CardView_android_minHeight = 1;
        /**
         * <p>This symbol is the offset where the cardBackgroundColor
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardBackgroundColor
         */
        public static final int CardView_cardBackgroundColor = 2;
        /**
         * <p>This symbol is the offset where the cardCornerRadius
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardCornerRadius
         */
        public static final int CardView_cardCornerRadius = 3;
        /**
         * <p>This symbol is the offset where the cardElevation
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardElevation
         */
        public static final int CardView_cardElevation = 4;
        /**
         * <p>This symbol is the offset where the cardMaxElevation
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardMaxElevation
         */
        public static final int CardView_cardMaxElevation = 5;
        /**
         * <p>This symbol is the offset where the cardPreventCornerOverlap
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardPreventCornerOverlap
         */
        public static final int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>This symbol is the offset where the cardUseCompatPadding
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:cardUseCompatPadding
         */
        public static final int CardView_cardUseCompatPadding = 7;
        /**
         * <p>This symbol is the offset where the contentPadding
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:contentPadding
         */
        public static final int CardView_contentPadding = 8;
        /**
         * <p>This symbol is the offset where the contentPaddingBottom
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:contentPaddingBottom
         */
        public static final int CardView_contentPaddingBottom = 9;
        /**
         * <p>This symbol is the offset where the contentPaddingLeft
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:contentPaddingLeft
         */
        public static final int CardView_contentPaddingLeft = 10;
        /**
         * <p>This symbol is the offset where the contentPaddingRight
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:contentPaddingRight
         */
        public static final int CardView_contentPaddingRight = 11;
        /**
         * <p>This symbol is the offset where the contentPaddingTop
         * attribute's value can be found in the {@link #CardView} array.
         *
         * @attr name com.galletor.galletor:contentPaddingTop
         */
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {}
    }
}
