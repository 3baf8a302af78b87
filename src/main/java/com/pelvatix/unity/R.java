package com.pelvatix.unity;

	public final class R {
		public static final class anim {
			public static final int rotate_anim=0x7f040005;
		}
		public static final class attr {
		    public static final int duration=0x7f01002d;
			public static final int fontFace=0x7f01008a;
		    public static final int frameCount=0x7f01002c;
		}
		public static final class color {
			public static final int brand01=0x7f09000a;
			public static final int brand01touch=0x7f09000b;
			public static final int brand02=0x7f09000c;
			public static final int brand03=0x7f09000d;
			public static final int brand04=0x7f09000e;
			public static final int darkback=0x7f090021;
			public static final int darktext=0x7f090022;
			public static final int focusback=0x7f090023;
			public static final int grey01=0x7f090025;
			public static final int grey01touch=0x7f090026;
			public static final int grey02=0x7f090027;
			public static final int grey02touch=0x7f090028;
			public static final int grey03=0x7f090029;
			public static final int grey03touch=0x7f09002a;
			public static final int grey04=0x7f09002b;
			public static final int grey04touch=0x7f09002c;
			public static final int grey05=0x7f09002d;
			public static final int grey05touch=0x7f09002e;
			public static final int grey06=0x7f09002f;
			public static final int grey06touch=0x7f090030;
			public static final int lightback=0x7f090036;
			public static final int lighttext=0x7f090037;
			public static final int listdivider=0x7f090038;
			public static final int mediumback=0x7f09003a;
			public static final int selectableback=0x7f09005f;
			public static final int selectableinversetext=0x7f090060;
			public static final int selectableitem=0x7f090061;
			public static final int selectabletext=0x7f090062;
			public static final int viewdivider=0x7f090053;
			public static final int white=0x7f090056;
			public static final int whitetouch=0x7f090057;
		}
		public static final class drawable {
			public static final int app_bg=0x7f020074;
			public static final int background03=0x7f020078;
			public static final int bg_spinner_dropdown=0x7f020095;
			public static final int btn_primary=0x7f0200e1;
			public static final int btn_primary_normal=0x7f0200e2;
			public static final int btn_primary_selected=0x7f0200e3;
			public static final int btn_radio=0x7f0200e6;
			public static final int btn_secondary=0x7f0200e9;
			public static final int btn_secondary_normal=0x7f0200ea;
			public static final int btn_secondary_selected=0x7f0200eb;
			public static final int btn_tertiary=0x7f0200f0;
			public static final int btn_tertiary_normal=0x7f0200f1;
			public static final int btn_tertiary_selected=0x7f0200f2;
			public static final int caret=0x7f020102;
			public static final int common_listitem_background=0x7f020110;
			public static final int edittext_bg=0x7f02013b;
			public static final int filterbartitleback=0x7f02014b;
			public static final int filterbartitleselectedback=0x7f02014c;
			public static final int filteritemback=0x7f02014d;
			public static final int ic_delete=0x7f020157;
			public static final int ic_menu_action=0x7f02015b;
			public static final int ic_menu_add=0x7f02015c;
			public static final int ic_menu_calling_features=0x7f02015d;
			public static final int ic_menu_close_clear_cancel=0x7f02015e;
			public static final int ic_menu_compose=0x7f02015f;
			public static final int ic_menu_delete=0x7f020161;
			public static final int ic_menu_edit=0x7f020162;
			public static final int ic_menu_folder=0x7f020163;
			public static final int ic_menu_info=0x7f020165;
			public static final int ic_menu_refresh=0x7f020167;
			public static final int ic_menu_save=0x7f020168;
			public static final int ic_menu_search=0x7f020169;
			public static final int ic_menu_send=0x7f02016a;
			public static final int ic_menu_settings=0x7f02016b;
			public static final int ic_menu_share=0x7f02016c;
			public static final int ic_settings=0x7f020177;
			public static final int loading_img=0x7f020213;
			public static final int progress=0x7f02022d;
			public static final int progress_animated=0x7f02022e;
			public static final int progress_spinner=0x7f020230;
			public static final int round_bg=0x7f02023c;
			public static final int shadow=0x7f020240;
			public static final int shadowback=0x7f020241;
		}
		public static final class id {
			public static final int actionbar_compat=0x7f0a0017;
			public static final int checkBox=0x7f0a0116;
			public static final int fragholder=0x7f0a005a;
			public static final int image=0x7f0a019f;
			public static final int image1=0x7f0a004d;
			public static final int imageview=0x7f0a00fd;
			public static final int layout0=0x7f0a0117;
			public static final int layout1=0x7f0a0100;
			public static final int layout2=0x7f0a00e0;
			public static final int subtitle=0x7f0a019c;
			public static final int tabtext=0x7f0a033b;
			public static final int text1=0x7f0a004b;
			public static final int text2=0x7f0a004c;
			public static final int text3=0x7f0a005d;
			public static final int title=0x7f0a019b;
		}
		public static final class layout {
			public static final int actionbar_compat=0x7f030017;
			public static final int actionbar_spinner_dropdown_item=0x7f030019;
			public static final int actionbar_spinner_dropdown_item2=0x7f03001a;
			public static final int actionbar_spinner_item=0x7f03001b;
			public static final int actionbar_spinner_item2=0x7f03001c;
			public static final int bitmap_layout=0x7f03005c;
			public static final int common_fragholder=0x7f030063;
			public static final int common_list=0x7f030064;
			public static final int common_listitem=0x7f030065;
			public static final int common_listitem2=0x7f030066;
			public static final int common_listitem3=0x7f030067;
			public static final int filterbarframe=0x7f030093;
			public static final int filtergallery=0x7f030094;
			public static final int filteritem=0x7f030095;
			public static final int filterselectable=0x7f030096;
			public static final int list_item_1_text=0x7f030099;
			public static final int list_item_2_text=0x7f03009a;
			public static final int tab_view=0x7f030121;
		}
		public static final class string {
                   public static final int action=0x7f0d003d;
			public static final int app_name=0x7f0d0044;
			public static final int list_item_right_image=0x7f0d00ec;
		}
		public static final class style {
			public static final int ActionBarTextAppearance=0x7f0e00ef;
			public static final int ProgressSpinner=0x7f0e0016;
			public static final int SmoothProgressSpinner=0x7f0e0023;
			public static final int SmoothProgressSpinner_Large=0x7f0e0024;
			public static final int SmoothProgressSpinner_Small=0x7f0e0025;
			public static final int TextAppearance_BrandMedium=0x7f0e0026;
			public static final int TextAppearance_ExtraLarge=0x7f0e0027;
			public static final int TextAppearance_ExtraSmall=0x7f0e0028;
			public static final int TextAppearance_Large=0x7f0e0029;
			public static final int TextAppearance_Medium=0x7f0e002a;
			public static final int TextAppearance_Micro=0x7f0e002b;
			public static final int TextAppearance_Small=0x7f0e0046;
			public static final int TextAppearance_XLarge=0x7f0e0047;
			public static final int TextAppearance_XXLarge=0x7f0e0048;
			public static final int TextAppearance_XXSmall=0x7f0e0049;
			public static final int TextAppearance_XXXLarge=0x7f0e004a;
			public static final int TextAppearance_XXXSmall=0x7f0e004b;
			public static final int TextAppearance_XXXXSmall=0x7f0e004c;
			public static final int UnityBaseTheme=0x7f0e0059;
			public static final int UnityTheme=0x7f0e005a;
			public static final int VerizonActionBar=0x7f0e00ec;
			public static final int filterbarframe=0x7f0e009e;
			public static final int filtergallery=0x7f0e009f;
			public static final int filteritem=0x7f0e00a0;
			public static final int filteritemtext=0x7f0e00a1;
			public static final int primaryButton=0x7f0e00dc;
			public static final int secondaryButton=0x7f0e00e5;
			public static final int tertiaryButton=0x7f0e00e7;
		}
		public static final class styleable {
			/** Attributes that can be used with a ProgressBar.
			     @see #ProgressBar_duration
			     @see #ProgressBar_frameCount
			   */
			  public static final int[] ProgressBar = { 0x7f01002c, 0x7f01002d
			  };
			  /**
			     <p>This symbol is the offset where the {@link R.attr#duration}
			     attribute's value can be found in the {@link #ProgressBar} array.
			  */
			  public static final int ProgressBar_duration = 1;
			  /**
			     <p>This symbol is the offset where the {@link R.attr#frameCount}
			     attribute's value can be found in the {@link #ProgressBar} array.
			  */
			  public static final int ProgressBar_frameCount = 0;
			/** Attributes that can be used with a TextView.
			     @see #TextView_fontFace
			   */
			  public static final int[] TextView = { 0x7f01008a
			  };
			  /**
			     <p>This symbol is the offset where the {@link R.attr#fontFace}
			     attribute's value can be found in the {@link #TextView} array.
			  */
			  public static final int TextView_fontFace = 0;
		}
	}
