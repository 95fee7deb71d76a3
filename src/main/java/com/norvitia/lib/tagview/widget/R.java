package com.norvitia.lib.tagview.widget;

public final class R {
	public static final class attr {
        public static final int debugDraw=0x7f010063;
        public static final int horizontalSpacing=0x7f010060;
        public static final int layout_horizontalSpacing=0x7f010065;
        public static final int layout_newLine=0x7f010064;
        public static final int layout_verticalSpacing=0x7f010066;
        public static final int orientation=0x7f010062;
        public static final int verticalSpacing=0x7f010061;
    }
    public static final class id {
        public static final int horizontal=0x7f0c000f;
        public static final int vertical=0x7f0c0010;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b0015;
        public static final int activity_vertical_margin=0x7f0b0016;
        public static final int common_margin=0x7f0b001a;
        public static final int common_margin_10=0x7f0b001b;
        public static final int tag_corner_radius=0x7f0b0017;
        public static final int tag_horizontal_spacing=0x7f0b0018;
        public static final int tag_topbottome_margin=0x7f0b001c;
        public static final int tag_vertical_spacing=0x7f0b0019;
    }
    public static final class drawable {
        public static final int forum_tag_close=0x7f02003a;
        public static final int tag_bg=0x7f020161;
        public static final int tag_checked_normal=0x7f020162;
        public static final int tag_checked_pressed=0x7f020163;
        public static final int tag_normal=0x7f020164;
        public static final int tag_pressed=0x7f020165;
    }
    public static final class layout {
        public static final int tag=0x7f0300ae;
    }
    public static final class styleable {
        /** Attributes that can be used with a FlowLayout.
         */
        public static final int[] FlowLayout = {
            0x7f010060, 0x7f010061, 0x7f010062,
            0x7f010063
        };
        /** <p>This symbol is the offset where the {@link R.attr#debugDraw}
  attribute's value can be found in the {@link #FlowLayout} array.
  @see #FlowLayout
         */
        public static final int FlowLayout_debugDraw = 3;
        /** <p>This symbol is the offset where the {@link R.attr#horizontalSpacing}
  attribute's value can be found in the {@link #FlowLayout} array.
  @see #FlowLayout
         */
        public static final int FlowLayout_horizontalSpacing = 0;
        /** <p>This symbol is the offset where the {@link R.attr#orientation}
  attribute's value can be found in the {@link #FlowLayout} array.
  @see #FlowLayout
         */
        public static final int FlowLayout_orientation = 2;
        /** <p>This symbol is the offset where the {@link R.attr#verticalSpacing}
  attribute's value can be found in the {@link #FlowLayout} array.
  @see #FlowLayout
         */
        public static final int FlowLayout_verticalSpacing = 1;
        /** Per-child layout information for children of a FlowLayout.
         */
        public static final int[] FlowLayout_LayoutParams = {
            0x7f010064, 0x7f010065, 0x7f010066
        };
        /** <p>This symbol is the offset where the {@link R.attr#layout_horizontalSpacing}
  attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
  @see #FlowLayout_LayoutParams
         */
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        /** <p>This symbol is the offset where the {@link R.attr#layout_newLine}
  attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
  @see #FlowLayout_LayoutParams
         */
        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        /** <p>This symbol is the offset where the {@link R.attr#layout_verticalSpacing}
  attribute's value can be found in the {@link #FlowLayout_LayoutParams} array.
  @see #FlowLayout_LayoutParams
         */
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;
    };
}
