package ly.mawrid.miqat;

public final class R {
  public static final class layout { public static final int widget_next=0x7f030001, widget_day=0x7f030000,
      widget_quick=0x7f030003, widget_orbit=0x7f030002; }
  public static final class xml { public static final int w_next=0x7f060001, w_day=0x7f060000, w_quick=0x7f060003, w_orbit=0x7f060002; }
  public static final class string { public static final int w_next=0x7f050001, w_day=0x7f050000, w_quick=0x7f050003, w_orbit=0x7f050002,
      wl_next=0x7f050005, wl_day=0x7f050004, wl_quick=0x7f050007, wl_orbit=0x7f050006; }
  public static final class id { public static final int w_root=0x7f020006, w_cd=0x7f020001, w_at=0x7f020000, w_name=0x7f020005,
      w_lbl=0x7f020003, w_loc=0x7f020004, wn_sunrise=0x7f020017, wn_dhuhr=0x7f020013, wn_first=0x7f020014,
      wn_maghrib=0x7f020016, wn_asr=0x7f020012, wn_isha=0x7f020015, wd_root=0x7f020011, wd_loc=0x7f02000f,
      wd_date=0x7f02000e, wd_next=0x7f020010, wd_cd=0x7f02000d, wc_sunrise=0x7f02000c, wc_dhuhr=0x7f020008,
      wc_first=0x7f020009, wc_maghrib=0x7f02000b, wc_asr=0x7f020007, wc_isha=0x7f02000a, wq_top=0x7f020023,
      wq_qibla=0x7f020022, wq_mushaf=0x7f020020, wq_listen=0x7f02001f, wq_azkar=0x7f02001d, wq_next=0x7f020021,
      wq_cd=0x7f02001e, wo_root=0x7f02001c, wo_loc=0x7f02001a, wo_cd=0x7f020018, wo_next=0x7f02001b, wo_img=0x7f020019,
      wt_sunrise=0x7f020029, wt_dhuhr=0x7f020025, wt_first=0x7f020026, wt_maghrib=0x7f020028, wt_asr=0x7f020024, wt_isha=0x7f020027,
      w_iq=0x7f020002;
  }
  public static final class mipmap { public static final int ic_launcher=0x7f040000, ic_launcher_bg=0x7f040001,
      ic_launcher_fg=0x7f040002, ic_launcher_mono=0x7f040003; }
  public static final class drawable { public static final int banner=0x7f010000;
      public static final int w_bg=0x7f010001, w_pill=0x7f010005, w_line=0x7f010003, w_btn=0x7f010002, w_none=0x7f010004; }
}
