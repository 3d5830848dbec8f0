package com.sytaza.st;

/**
 * The subset of the generated R class this code needs.
 */
public final class R {
	private R() {
	}

	public static final class drawable {
		public static int launcher_cover = 2130771968;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2130837504;

		private mipmap() {
		}
	}

	public static final class string {
		public static int app_name = 2130903040;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 2130968576;

		private style() {
		}
	}
}
