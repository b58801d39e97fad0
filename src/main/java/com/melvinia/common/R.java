package com.melvinia.common;

public final class R {
  private R() {}

  public static final class attr {
    public static final int hs_common_avatarBackground=0x7f0402bb;
    public static final int hs_common_avatarElevation=0x7f0402bc;
    public static final int hs_common_borderColor=0x7f0402bd;
    public static final int hs_common_initialsMaxTextSize=0x7f0402be;
    public static final int hs_common_initialsMinTextSize=0x7f0402bf;
    public static final int hs_common_initialsTextColor=0x7f0402c0;
    public static final int hs_common_initialsTextSize=0x7f0402c1;
    public static final int hs_common_strokeWidth=0x7f0402c2;

    private attr() {}
  }
  public static final class id {
    public static final int avatarImage=0x7f09009b;
    public static final int avatarInitials=0x7f09009c;

    private id() {}
  }
  public static final class layout {
    public static final int hs_common_view_avatar=0x7f0c008f;

    private layout() {}
  }
  public static final class style {
    public static final int hs_common_Shape_Avatar=0x7f130567;

    private style() {}
  }
  public static final class styleable {
    /** Attributes that can be used with an avatar view. */
    public static final int[] hs_common_AvatarView = {
      0x7f0402bb, 0x7f0402bc, 0x7f0402bd, 0x7f0402be,
      0x7f0402bf, 0x7f0402c0, 0x7f0402c1, 0x7f0402c2
    };
    /** Offsets of each attribute in the {@link #hs_common_AvatarView} array. */
    public static final int hs_common_AvatarView_hs_common_avatarBackground = 0;
    public static final int hs_common_AvatarView_hs_common_avatarElevation = 1;
    public static final int hs_common_AvatarView_hs_common_borderColor = 2;
    public static final int hs_common_AvatarView_hs_common_initialsMaxTextSize = 3;
    public static final int hs_common_AvatarView_hs_common_initialsMinTextSize = 4;
    public static final int hs_common_AvatarView_hs_common_initialsTextColor = 5;
    public static final int hs_common_AvatarView_hs_common_initialsTextSize = 6;
    public static final int hs_common_AvatarView_hs_common_strokeWidth = 7;

    private styleable() {}
  }
}
