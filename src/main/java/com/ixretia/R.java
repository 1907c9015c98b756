package com.ixretia;

public final class R {
   private R() {
   }

   public static final class color {
      public static int black = 2131034145;
      public static int icq_bg_light = 2131034208;
      public static int icq_bg_mid = 2131034209;
      public static int icq_bottom_bar = 2131034210;
      public static int icq_btn_green = 2131034211;
      public static int icq_btn_green_pressed = 2131034212;
      public static int icq_bubble_in = 2131034213;
      public static int icq_bubble_in_border = 2131034214;
      public static int icq_bubble_out = 2131034215;
      public static int icq_bubble_out_border = 2131034216;
      public static int icq_chat_bg = 2131034217;
      public static int icq_divider = 2131034218;
      public static int icq_emoji_bar = 2131034219;
      public static int icq_header = 2131034220;
      public static int icq_header_dark = 2131034221;
      public static int icq_header_text = 2131034222;
      public static int icq_header_text_dim = 2131034223;
      public static int icq_hint_text = 2131034224;
      public static int icq_icon_tint = 2131034225;
      public static int icq_logo_green = 2131034226;
      public static int icq_msg_in_text = 2131034227;
      public static int icq_msg_out_text = 2131034228;
      public static int icq_online_green = 2131034229;
      public static int icq_online_green_light = 2131034230;
      public static int icq_panel = 2131034231;
      public static int icq_section_header = 2131034232;
      public static int icq_section_text = 2131034233;
      public static int icq_send_text = 2131034234;
      public static int icq_text_primary = 2131034235;
      public static int icq_text_secondary = 2131034236;
      public static int transparent = 2131034912;
      public static int white = 2131034913;

      private color() {
      }
   }

   public static final class dimen {
      public static int avatar_size_large = 2131099730;
      public static int avatar_size_medium = 2131099731;
      public static int avatar_size_small = 2131099732;
      public static int corner_radius_bubble = 2131099744;
      public static int corner_radius_medium = 2131099745;
      public static int corner_radius_small = 2131099746;
      public static int status_dot_size = 2131100442;
      public static int toolbar_height = 2131100443;

      private dimen() {
      }
   }

   public static final class drawable {
      public static int avatar_bg = 2131165303;
      public static int btn_send_bg = 2131165314;
      public static int btn_start_bg = 2131165315;
      public static int bubble_in = 2131165316;
      public static int bubble_out = 2131165317;
      public static int call_accept_bg = 2131165318;
      public static int call_control_bg = 2131165319;
      public static int call_hangup_bg = 2131165320;
      public static int color_swatch_bg = 2131165321;
      public static int contact_item_bg = 2131165322;
      public static int ic_default_avatar = 2131165337;
      public static int ic_launcher_background = 2131165339;
      public static int ic_launcher_foreground = 2131165340;
      public static int ic_moon = 2131165344;
      public static int ic_sun = 2131165350;
      public static int icon_btn_bg = 2131165351;
      public static int input_field_bg = 2131165352;
      public static int search_bg = 2131165425;
      public static int status_dot_bg = 2131165426;

      private drawable() {
      }
   }

   public static final class id {
      public static int action_dark_mode = 2131230780;
      public static int action_profile = 2131230788;
      public static int action_refresh = 2131230789;
      public static int appBarLayout = 2131230803;
      public static int btnAccept = 2131230822;
      public static int btnCall = 2131230823;
      public static int btnHangup = 2131230824;
      public static int btnMute = 2131230825;
      public static int btnReject = 2131230826;
      public static int btnSend = 2131230827;
      public static int btnSendPhoto = 2131230828;
      public static int btnSpeaker = 2131230829;
      public static int btnStart = 2131230830;
      public static int color1 = 2131230854;
      public static int color2 = 2131230855;
      public static int color3 = 2131230856;
      public static int color4 = 2131230857;
      public static int color5 = 2131230858;
      public static int color6 = 2131230859;
      public static int emojiBar = 2131230914;
      public static int etMessage = 2131230919;
      public static int etName = 2131230920;
      public static int incomingCallControls = 2131230964;
      public static int ivAvatar = 2131230972;
      public static int ivCallAvatar = 2131230973;
      public static int ivChatAvatar = 2131230974;
      public static int ivMessageImage = 2131230975;
      public static int ivMyAvatar = 2131230976;
      public static int peerInfo = 2131231097;
      public static int rvContacts = 2131231117;
      public static int rvMessages = 2131231118;
      public static int searchView = 2131231129;
      public static int toolbar = 2131231216;
      public static int tvAppTitle = 2131231228;
      public static int tvCallName = 2131231229;
      public static int tvCallStatus = 2131231230;
      public static int tvChatName = 2131231231;
      public static int tvChatStatus = 2131231232;
      public static int tvContactIp = 2131231233;
      public static int tvContactName = 2131231234;
      public static int tvContactStatus = 2131231235;
      public static int tvEmptyHint = 2131231236;
      public static int tvMessageText = 2131231237;
      public static int tvMessageTime = 2131231238;
      public static int tvMyName = 2131231239;
      public static int tvMyStatus = 2131231240;
      public static int tvOnlineCount = 2131231241;
      public static int vStatusDot = 2131231247;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_call = 2131427356;
      public static int activity_chat = 2131427357;
      public static int activity_main = 2131427358;
      public static int activity_profile_setup = 2131427359;
      public static int item_contact = 2131427378;
      public static int item_message_incoming = 2131427379;
      public static int item_message_outgoing = 2131427380;

      private layout() {
      }
   }

   public static final class menu {
      public static int main_menu = 2131558400;

      private menu() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;
      public static int ic_launcher_round = 2131623937;

      private mipmap() {
      }
   }

   public static final class raw {
      public static int ao = 2131755008;

      private raw() {
      }
   }

   public static final class string {
      public static int action_profile = 2131820571;
      public static int action_refresh = 2131820572;
      public static int app_name = 2131820574;
      public static int btn_send = 2131820582;
      public static int hint_message = 2131820600;
      public static int no_contacts = 2131820703;
      public static int permission_rationale = 2131820709;
      public static int status_offline = 2131820717;
      public static int status_online = 2131820718;
      public static int title_chat = 2131820719;
      public static int title_contacts = 2131820720;
      public static int wifi_hint = 2131820721;

      private string() {
      }
   }

   public static final class style {
      public static int ICQSearchView = 2131886370;
      public static int Theme_mCQ = 2131886706;
      public static int Theme_mCQ_AppBarOverlay = 2131886707;
      public static int Theme_mCQ_PopupOverlay = 2131886708;
      public static int Theme_mCQ_Splash = 2131886709;

      private style() {
      }
   }

   public static final class xml {
      public static int network_security_config = 2132017152;

      private xml() {
      }
   }
}
