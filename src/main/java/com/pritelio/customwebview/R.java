package com.pritelio.customwebview;

public final class R {
	private R() {
	}

	public static final class style {
		private style() {
		}

		public static final int AppBaseTheme = 0x7f0c0005;
		public static final int AppTheme = 0x7f0c0006;
	}

	public static final class string {
		private string() {
		}

		public static final int action_settings = 0x7f0b0028;
		public static final int app_name = 0x7f0b0029;
		public static final int hello_world = 0x7f0b006a;
	}

	public static final class layout {
		private layout() {
		}

		public static final int activity_web_view = 0x7f09001d;
	}

	public static final class id {
		private id() {
		}

		public static final int ButtonClose = 0x7f070001;
		public static final int progressBar = 0x7f070090;
		public static final int webview = 0x7f0700d4;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int com_pritelio_webview_close = 0x7f06005b;
		public static final int ic_launcher = 0x7f06008f;
		public static final int mybutton = 0x7f060094;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int activity_horizontal_margin = 0x7f05004b;
		public static final int activity_vertical_margin = 0x7f05004c;
	}
}
