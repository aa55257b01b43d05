package net.ralsavio.driver;

/**
 * THIS FILE WAS AUTO-GENERATED, DO NOT MODIFY.
 */
public final class R {
	private R() {}
	public static final class color {
		private color() {}

		public static int ic_launcher_background                         = 0x7f04000f;
	}
	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_bg                                 = 0x7f06001c;
		public static int ic_launcher_fg                                 = 0x7f06001d;
	}
	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher                                    = 0x7f0a0000;
		public static int ic_launcher_round                              = 0x7f0a0001;
	}
	public static final class string {
		private string() {}

		public static int gcm_defaultSenderId                            = 0x7f0c0021;
		public static int google_api_key                                 = 0x7f0c0022;
		public static int google_app_id                                  = 0x7f0c0023;
		public static int google_crash_reporting_api_key                 = 0x7f0c0024;
		public static int google_storage_bucket                          = 0x7f0c0025;
		public static int project_id                                     = 0x7f0c0064;
		public static int app_name                                       = 0x7f0c0001;
	}
	public static final class style {
		private style() {}

		public static int Theme_RalsaVioDriver                        = 0x7f0d0008;
	}
}
