package com.sonyericsson.advancedwidget.weather;

/**
 * Resource mapping
 */
public final class R {

    public static final class drawable {

        public static final int focus_highlight = 0x7f020035;
        public static final int hazy_sunshine_cloud01 = 0x7f020036;
        public static final int hazy_sunshine_cloud02 = 0x7f020037;
        public static final int hazy_sunshine_cloud03 = 0x7f020038;
        public static final int hazy_sunshine_sun = 0x7f020039;
        public static final int icon = 0x7f02003a;
        public static final int plate = 0x7f02003b;
        public static final int preview_wide = 0x7f02003c;
        public static final int settings = 0x7f02003d;
        public static final int spinner_48_inner_holo = 0x7f02003e;
        public static final int spinner_black_16 = 0x7f02003f;
        public static final int w_accuweather_logo = 0x7f020040;
        public static final int w_back_plate = 0x7f020041;
        public static final int w_back_plate_bottom = 0x7f020042;
        public static final int w_back_plate_center = 0x7f020043;
        public static final int w_back_plate_gradient_mask = 0x7f020044;
        public static final int w_back_plate_top = 0x7f020045;
        public static final int w_plate_3day = 0x7f020046;
        public static final int w_plate_highlight_down = 0x7f020047;
        public static final int w_plate_highlight_up = 0x7f020048;
        public static final int w_plate_time = 0x7f020049;
        public static final int w_plate_today_day = 0x7f02004a;
        public static final int w_plate_today_night = 0x7f02004b;
        public static final int w_plate_vertical_divider = 0x7f02004c;
        public static final int w_rain_droplet_long_trail = 0x7f02004d;
        public static final int w_rainbow = 0x7f02004e;
        public static final int w_state_cloudy = 0x7f02004f;
        public static final int w_state_flurries = 0x7f020050;
        public static final int w_state_fog = 0x7f020051;
        public static final int w_state_haze = 0x7f020052;
        public static final int w_state_haze_night = 0x7f020053;
        public static final int w_state_ice_cold = 0x7f020054;
        public static final int w_state_moon = 0x7f020055;
        public static final int w_state_mostly_cloudy = 0x7f020056;
        public static final int w_state_mostly_cloudy_night = 0x7f020057;
        public static final int w_state_mostly_sunny = 0x7f020058;
        public static final int w_state_night_bg = 0x7f020059;
        public static final int w_state_partly_cloudy = 0x7f02005a;
        public static final int w_state_partly_cloudy_night = 0x7f02005b;
        public static final int w_state_rain = 0x7f02005c;
        public static final int w_state_rain_heavy = 0x7f02005d;
        public static final int w_state_rain_night = 0x7f02005e;
        public static final int w_state_showers = 0x7f02005f;
        public static final int w_state_sleet = 0x7f020060;
        public static final int w_state_snow = 0x7f020061;
        public static final int w_state_sunny = 0x7f020062;
        public static final int w_state_sunny_rain = 0x7f020063;
        public static final int w_state_thunder = 0x7f020064;
        public static final int w_state_thunder_night = 0x7f020065;
        public static final int w_state_windy = 0x7f020066;

        public static final int droplets_asset_01 = 0x7f02002c;
        public static final int droplets_asset_02 = 0x7f02002d;
        public static final int droplets_asset_03 = 0x7f02002e;
        public static final int droplets_asset_04 = 0x7f02002f;
        public static final int droplets_asset_05 = 0x7f020030;
        public static final int droplets_asset_06 = 0x7f020031;
        public static final int droplets_asset_07 = 0x7f020032;
        public static final int droplets_asset_08 = 0x7f020033;
        public static final int droplets_asset_09 = 0x7f020034;

        public static final int a_clear_night_moon = 0x7f020000;
        public static final int a_cloudy_blurry_bg = 0x7f020001;
        public static final int a_cloudy_cloud_01 = 0x7f020002;
        public static final int a_cloudy_cloud_02 = 0x7f020003;
        public static final int a_cloudy_cloud_03 = 0x7f020004;
        public static final int a_cloudy_cloud_04 = 0x7f020005;
        public static final int a_flake01 = 0x7f020006;
        public static final int a_flake02 = 0x7f020007;
        public static final int a_fog_01 = 0x7f020008;
        public static final int a_fog_07 = 0x7f020009;
        public static final int a_fog_08 = 0x7f02000a;
        public static final int a_fog_tree_front = 0x7f02000b;
        public static final int a_fog_trees = 0x7f02000c;
        public static final int a_haze_night_bg = 0x7f02000d;
        public static final int a_ice_placeholder = 0x7f02000e;
        public static final int a_leaf_01 = 0x7f02000f;
        public static final int a_leaf_02 = 0x7f020010;
        public static final int a_light_cloud_05 = 0x7f020011;
        public static final int a_mostly_cloudy_night_cloud_01 = 0x7f020012;
        public static final int a_mostly_cloudy_night_cloud_02 = 0x7f020013;
        public static final int a_mostly_cloudy_night_cloud_05 = 0x7f020014;
        public static final int a_no_location_provider = 0x7f020015;
        public static final int a_no_network_connection_error_shape = 0x7f020016;
        public static final int a_no_network_connection_error_shape_expandable = 0x7f020017;
        public static final int a_no_network_connection_error_shape_small = 0x7f020018;
        public static final int a_no_network_connection_placeholder = 0x7f020019;
        public static final int a_partly_sunny_05 = 0x7f02001a;
        public static final int a_rain_clouds_bg = 0x7f02001b;
        public static final int a_raindrop_big = 0x7f02001c;
        public static final int a_raindrop_blur = 0x7f02001d;
        public static final int a_shooting_star = 0x7f02001e;
        public static final int a_sleet_bg = 0x7f02001f;
        public static final int a_snowflake = 0x7f020020;
        public static final int a_star_01 = 0x7f020021;
        public static final int a_star_02 = 0x7f020022;
        public static final int a_sunny_rays_1 = 0x7f020023;
        public static final int a_sunny_rays_2 = 0x7f020024;
        public static final int a_sunny_sun = 0x7f020025;
        public static final int a_sunreflect_01 = 0x7f020026;
        public static final int a_thunder_cloud_02 = 0x7f020027;
        public static final int a_thunder_lightning_1 = 0x7f020028;
        public static final int a_thunder_lightning_2 = 0x7f020029;
        public static final int a_thunder_lightning_3 = 0x7f02002a;
        public static final int a_windy_bg = 0x7f02002b;

        public static final int weather_no_network_day_small = 0x7f020067;
        public static final int weather_no_network_night_small = 0x7f020068;
        public static final int weather_setup_day_small = 0x7f020069;
        public static final int weather_setup_night_small = 0x7f02006a;

        public static final int a_setup = 0x7f02006b;
        public static final int accuweather_logotype_color = 0x7f02006c;
        public static final int cloud_light_layer_3 = 0x7f02006d;
        public static final int cloud_light_layer_4 = 0x7f02006e;
        public static final int clouds_back = 0x7f02006f;
        public static final int clouds_backdrop = 0x7f020070;
        public static final int clouds_front = 0x7f020071;
        public static final int clouds_light_layer_1 = 0x7f020072;
        public static final int clouds_light_layer_2 = 0x7f020073;
        public static final int divider_horizontal = 0x7f020074;
        public static final int haze_clouds = 0x7f020075;
        public static final int haze_night_clouds = 0x7f020076;
        public static final int icon_clouds = 0x7f020077;
        public static final int icon_empty = 0x7f020078;
        public static final int icon_flurries = 0x7f020079;
        public static final int icon_fog_small = 0x7f02007a;
        public static final int icon_haze = 0x7f02007b;
        public static final int icon_haze_night = 0x7f02007c;
        public static final int icon_lightning = 0x7f02007d;
        public static final int icon_moon = 0x7f02007e;
        public static final int icon_mostly_clouds = 0x7f02007f;
        public static final int icon_mostly_clouds_night = 0x7f020080;
        public static final int icon_partly_cloud = 0x7f020081;
        public static final int icon_partly_cloud_moon = 0x7f020082;
        public static final int icon_rain = 0x7f020083;
        public static final int icon_showers = 0x7f020084;
        public static final int icon_snow = 0x7f020085;
        public static final int icon_snow_and_rain = 0x7f020086;
        public static final int icon_snowflake = 0x7f020087;
        public static final int icon_sun = 0x7f020088;
        public static final int icon_sunny_rain = 0x7f020089;
        public static final int icon_windy = 0x7f02008a;
        public static final int lightning_01 = 0x7f02008b;
        public static final int lightning_02 = 0x7f02008c;
        public static final int lightning_03 = 0x7f02008d;
        public static final int lightning_04 = 0x7f02008e;
        public static final int lightning_highlight_1 = 0x7f02008f;
        public static final int lightning_highlight_2 = 0x7f020090;
        public static final int lightning_highlight_3 = 0x7f020091;
        public static final int moon = 0x7f020092;
        public static final int moon_shadow = 0x7f020093;
        public static final int night_single_star = 0x7f020094;
        public static final int night_stars = 0x7f020095;
        public static final int rain_backdrop = 0x7f020096;
        public static final int rain_clouds_back = 0x7f020097;
        public static final int rain_clouds_front = 0x7f020098;
        public static final int rain_layer_1 = 0x7f020099;
        public static final int rain_layer_2 = 0x7f02009a;
        public static final int rain_layer_3 = 0x7f02009b;
        public static final int rain_small_layer_1 = 0x7f02009c;
        public static final int rain_small_layer_2 = 0x7f02009d;
        public static final int snow_layer_3 = 0x7f02009e;
        public static final int snow_layer_4 = 0x7f02009f;
        public static final int snowflake_1 = 0x7f0200a0;
        public static final int snowflake_2 = 0x7f0200a1;
        public static final int snowflake_3 = 0x7f0200a2;
        public static final int snowflake_4 = 0x7f0200a3;
        public static final int snowflake_5 = 0x7f0200a4;
        public static final int snowflake_6 = 0x7f0200a5;
        public static final int spinner_black_48 = 0x7f0200a6;
        public static final int sun_rays_1 = 0x7f0200a7;
        public static final int sun_rays_2 = 0x7f0200a8;
        public static final int sun_rays_long = 0x7f0200a9;
        public static final int sun_sun = 0x7f0200aa;
        public static final int thunder_clouds_back = 0x7f0200ab;
        public static final int thunder_clouds_back_highlight = 0x7f0200ac;
        public static final int thunder_clouds_front = 0x7f0200ad;
        public static final int thunder_clouds_front_highlight = 0x7f0200ae;
        public static final int weather_mostly_cloudy_clouds = 0x7f0200af;
        public static final int welcome_icon = 0x7f0200b0;
        public static final int windy_00 = 0x7f0200b1;
        public static final int windy_01 = 0x7f0200b2;
        public static final int windy_02 = 0x7f0200b3;
        public static final int windy_03 = 0x7f0200b4;
        public static final int windy_04 = 0x7f0200b5;
        public static final int windy_05 = 0x7f0200b6;
        public static final int windy_06 = 0x7f0200b7;
        public static final int windy_07 = 0x7f0200b8;
        public static final int windy_08 = 0x7f0200b9;
        public static final int windy_09 = 0x7f0200ba;
        public static final int windy_10 = 0x7f0200bb;
        public static final int windy_11 = 0x7f0200bc;
    }

    public static final class menu {
        public static final int locationactionbar = 0x7f0c0000;
    }

    public static final class layout {
        public static final int ctadialog = 0x7f030000;
        public static final int location = 0x7f030001;
        public static final int locationitem = 0x7f030002;
        public static final int tip = 0x7f030003;

        public static final int search_page = 0x7f030004;
        public static final int setup = 0x7f030005;
    }

    public static final class string {
        public static final int abbr_months_apr = 0x7f0a0000;
        public static final int abbr_months_aug = 0x7f0a0001;
        public static final int abbr_months_dec = 0x7f0a0002;
        public static final int abbr_months_feb = 0x7f0a0003;
        public static final int abbr_months_jan = 0x7f0a0004;
        public static final int abbr_months_jul = 0x7f0a0005;
        public static final int abbr_months_jun = 0x7f0a0006;
        public static final int abbr_months_mar = 0x7f0a0007;
        public static final int abbr_months_may = 0x7f0a0008;
        public static final int abbr_months_nov = 0x7f0a0009;
        public static final int abbr_months_oct = 0x7f0a000a;
        public static final int abbr_months_sep = 0x7f0a000b;
        public static final int abbr_weekdays_fri = 0x7f0a000c;
        public static final int abbr_weekdays_mon = 0x7f0a000d;
        public static final int abbr_weekdays_sat = 0x7f0a000e;
        public static final int abbr_weekdays_sun = 0x7f0a000f;
        public static final int abbr_weekdays_thu = 0x7f0a0010;
        public static final int abbr_weekdays_tue = 0x7f0a0011;
        public static final int abbr_weekdays_wed = 0x7f0a0012;
        public static final int app_name = 0x7f0a0013;
        public static final int cancel_large = 0x7f0a0014;
        public static final int cancel_small = 0x7f0a0015;
        public static final int celsius = 0x7f0a0016;
        public static final int cityid_amsterdam_netherlands = 0x7f0a0017;
        public static final int cityid_ankara_turkey = 0x7f0a0018;
        public static final int cityid_astana_kazakhstan = 0x7f0a0019;
        public static final int cityid_asuncion_paraguay = 0x7f0a001a;
        public static final int cityid_athens_greece = 0x7f0a001b;
        public static final int cityid_bangkok_thailand = 0x7f0a001c;
        public static final int cityid_beijing_china = 0x7f0a001d;
        public static final int cityid_belgrade_serbia = 0x7f0a001e;
        public static final int cityid_berlin_germany = 0x7f0a001f;
        public static final int cityid_bern_switzerland = 0x7f0a0020;
        public static final int cityid_bogota_colombia = 0x7f0a0021;
        public static final int cityid_brasilia_brazil = 0x7f0a0022;
        public static final int cityid_bratislava_slovakia = 0x7f0a0023;
        public static final int cityid_brussels_belgium = 0x7f0a0024;
        public static final int cityid_bucharest_romania = 0x7f0a0025;
        public static final int cityid_budapest_hungary = 0x7f0a0026;
        public static final int cityid_buenos_aires_argentina = 0x7f0a0027;
        public static final int cityid_cairo_egypt = 0x7f0a0028;
        public static final int cityid_canberra_australia = 0x7f0a0029;
        public static final int cityid_cape_town_south_africa = 0x7f0a002a;
        public static final int cityid_caracas_venezuela = 0x7f0a002b;
        public static final int cityid_copenhagen_denmark = 0x7f0a002c;
        public static final int cityid_dhaka_bangladesh = 0x7f0a002d;
        public static final int cityid_dublin_ireland = 0x7f0a002e;
        public static final int cityid_guatemala_city_guatemala = 0x7f0a002f;
        public static final int cityid_hanoi_vietnam = 0x7f0a0030;
        public static final int cityid_helsinki_finland = 0x7f0a0031;
        public static final int cityid_hong_kong_hong_kong = 0x7f0a0032;
        public static final int cityid_jakarta_indonesia = 0x7f0a0033;
        public static final int cityid_jerusalem_israel = 0x7f0a0034;
        public static final int cityid_kiev_ukraine = 0x7f0a0035;
        public static final int cityid_kingston_jamaica = 0x7f0a0036;
        public static final int cityid_kuala_lumpur_malaysia = 0x7f0a0037;
        public static final int cityid_la_paz_bolivia = 0x7f0a0038;
        public static final int cityid_lima_peru = 0x7f0a0039;
        public static final int cityid_lisbon_portugal = 0x7f0a003a;
        public static final int cityid_ljubljana_slovenia = 0x7f0a003b;
        public static final int cityid_london_united_kingdom = 0x7f0a003c;
        public static final int cityid_madrid_spain = 0x7f0a003d;
        public static final int cityid_managua_nicaragua = 0x7f0a003e;
        public static final int cityid_manila_philippines = 0x7f0a003f;
        public static final int cityid_mexico_city_mexico = 0x7f0a0040;
        public static final int cityid_montevideo_uruguay = 0x7f0a0041;
        public static final int cityid_moscow_russia = 0x7f0a0042;
        public static final int cityid_new_delhi_india = 0x7f0a0043;
        public static final int cityid_oslo_norway = 0x7f0a0044;
        public static final int cityid_ottawa_canada = 0x7f0a0045;
        public static final int cityid_panama_city_panama = 0x7f0a0046;
        public static final int cityid_paris_france = 0x7f0a0047;
        public static final int cityid_prague_czech_republic = 0x7f0a0048;
        public static final int cityid_quito_ecuador = 0x7f0a0049;
        public static final int cityid_reykjavik_iceland = 0x7f0a004a;
        public static final int cityid_riga_latvia = 0x7f0a004b;
        public static final int cityid_rome_italy = 0x7f0a004c;
        public static final int cityid_san_jose_costa_rica = 0x7f0a004d;
        public static final int cityid_san_juan_puerto_rico = 0x7f0a004e;
        public static final int cityid_san_salvador_el_salvador = 0x7f0a004f;
        public static final int cityid_santiago_chile = 0x7f0a0050;
        public static final int cityid_santo_domingo_dominican_republic = 0x7f0a0051;
        public static final int cityid_sarajevo_bosnia_and_herzegovina = 0x7f0a0052;
        public static final int cityid_seoul_republic_of_korea = 0x7f0a0053;
        public static final int cityid_singapore_singapore = 0x7f0a0054;
        public static final int cityid_skopje_macedonia = 0x7f0a0055;
        public static final int cityid_sofia_bulgaria = 0x7f0a0056;
        public static final int cityid_stockholm_sweden = 0x7f0a0057;
        public static final int cityid_taipei_taiwan = 0x7f0a0058;
        public static final int cityid_tallinn_estonia = 0x7f0a0059;
        public static final int cityid_tegucigalpa_honduras = 0x7f0a005a;
        public static final int cityid_tehran_iran = 0x7f0a005b;
        public static final int cityid_tirana_albania = 0x7f0a005c;
        public static final int cityid_tokyo_japan = 0x7f0a005d;
        public static final int cityid_vaduz_liechtenstein = 0x7f0a005e;
        public static final int cityid_vienna_austria = 0x7f0a005f;
        public static final int cityid_vilnius_lithuania = 0x7f0a0060;
        public static final int cityid_warsaw_poland = 0x7f0a0061;
        public static final int cityid_washington__d_c__united_states = 0x7f0a0062;
        public static final int cityid_wellington_new_zealand = 0x7f0a0063;
        public static final int cityid_zagreb_croatia = 0x7f0a0064;
        public static final int cityname_amsterdam_netherlands = 0x7f0a0065;
        public static final int cityname_ankara_turkey = 0x7f0a0066;
        public static final int cityname_astana_kazakhstan = 0x7f0a0067;
        public static final int cityname_asuncion_paraguay = 0x7f0a0068;
        public static final int cityname_athens_greece = 0x7f0a0069;
        public static final int cityname_bangkok_thailand = 0x7f0a006a;
        public static final int cityname_beijing_china = 0x7f0a006b;
        public static final int cityname_belgrade_serbia = 0x7f0a006c;
        public static final int cityname_berlin_germany = 0x7f0a006d;
        public static final int cityname_bern_switzerland = 0x7f0a006e;
        public static final int cityname_bogota_colombia = 0x7f0a006f;
        public static final int cityname_brasilia_brazil = 0x7f0a0070;
        public static final int cityname_bratislava_slovakia = 0x7f0a0071;
        public static final int cityname_brussels_belgium = 0x7f0a0072;
        public static final int cityname_bucharest_romania = 0x7f0a0073;
        public static final int cityname_budapest_hungary = 0x7f0a0074;
        public static final int cityname_buenos_aires_argentina = 0x7f0a0075;
        public static final int cityname_cairo_egypt = 0x7f0a0076;
        public static final int cityname_canberra_australia = 0x7f0a0077;
        public static final int cityname_cape_town_south_africa = 0x7f0a0078;
        public static final int cityname_caracas_venezuela = 0x7f0a0079;
        public static final int cityname_copenhagen_denmark = 0x7f0a007a;
        public static final int cityname_dhaka_bangladesh = 0x7f0a007b;
        public static final int cityname_dublin_ireland = 0x7f0a007c;
        public static final int cityname_guatemala_city_guatemala = 0x7f0a007d;
        public static final int cityname_hanoi_vietnam = 0x7f0a007e;
        public static final int cityname_helsinki_finland = 0x7f0a007f;
        public static final int cityname_hong_kong_hong_kong = 0x7f0a0080;
        public static final int cityname_jakarta_indonesia = 0x7f0a0081;
        public static final int cityname_jerusalem_israel = 0x7f0a0082;
        public static final int cityname_kiev_ukraine = 0x7f0a0083;
        public static final int cityname_kingston_jamaica = 0x7f0a0084;
        public static final int cityname_kuala_lumpur_malaysia = 0x7f0a0085;
        public static final int cityname_la_paz_bolivia = 0x7f0a0086;
        public static final int cityname_lima_peru = 0x7f0a0087;
        public static final int cityname_lisbon_portugal = 0x7f0a0088;
        public static final int cityname_ljubljana_slovenia = 0x7f0a0089;
        public static final int cityname_london_united_kingdom = 0x7f0a008a;
        public static final int cityname_madrid_spain = 0x7f0a008b;
        public static final int cityname_managua_nicaragua = 0x7f0a008c;
        public static final int cityname_manila_philippines = 0x7f0a008d;
        public static final int cityname_mexico_city_mexico = 0x7f0a008e;
        public static final int cityname_montevideo_uruguay = 0x7f0a008f;
        public static final int cityname_moscow_russia = 0x7f0a0090;
        public static final int cityname_new_delhi_india = 0x7f0a0091;
        public static final int cityname_oslo_norway = 0x7f0a0092;
        public static final int cityname_ottawa_canada = 0x7f0a0093;
        public static final int cityname_panama_city_panama = 0x7f0a0094;
        public static final int cityname_paris_france = 0x7f0a0095;
        public static final int cityname_prague_czech_republic = 0x7f0a0096;
        public static final int cityname_quito_ecuador = 0x7f0a0097;
        public static final int cityname_reykjavik_iceland = 0x7f0a0098;
        public static final int cityname_riga_latvia = 0x7f0a0099;
        public static final int cityname_rome_italy = 0x7f0a009a;
        public static final int cityname_san_jose_costa_rica = 0x7f0a009b;
        public static final int cityname_san_juan_puerto_rico = 0x7f0a009c;
        public static final int cityname_san_salvador_el_salvador = 0x7f0a009d;
        public static final int cityname_santiago_chile = 0x7f0a009e;
        public static final int cityname_santo_domingo_dominican_republic = 0x7f0a009f;
        public static final int cityname_sarajevo_bosnia_and_herzegovina = 0x7f0a00a0;
        public static final int cityname_seoul_republic_of_korea = 0x7f0a00a1;
        public static final int cityname_singapore_singapore = 0x7f0a00a2;
        public static final int cityname_skopje_macedonia = 0x7f0a00a3;
        public static final int cityname_sofia_bulgaria = 0x7f0a00a4;
        public static final int cityname_stockholm_sweden = 0x7f0a00a5;
        public static final int cityname_taipei_taiwan = 0x7f0a00a6;
        public static final int cityname_tallinn_estonia = 0x7f0a00a7;
        public static final int cityname_tegucigalpa_honduras = 0x7f0a00a8;
        public static final int cityname_tehran_iran = 0x7f0a00a9;
        public static final int cityname_tirana_albania = 0x7f0a00aa;
        public static final int cityname_tokyo_japan = 0x7f0a00ab;
        public static final int cityname_vaduz_liechtenstein = 0x7f0a00ac;
        public static final int cityname_vienna_austria = 0x7f0a00ad;
        public static final int cityname_vilnius_lithuania = 0x7f0a00ae;
        public static final int cityname_warsaw_poland = 0x7f0a00af;
        public static final int cityname_washington__d_c__united_states = 0x7f0a00b0;
        public static final int cityname_wellington_new_zealand = 0x7f0a00b1;
        public static final int cityname_zagreb_croatia = 0x7f0a00b2;
        public static final int configuration = 0x7f0a00b3;
        public static final int cta_dialog_app_access_header_txt = 0x7f0a00b4;
        public static final int cta_dialog_body_use_wifi_and_mobile_data_txt = 0x7f0a00b5;
        public static final int cta_dialog_description = 0x7f0a00b6;
        public static final int cta_dialog_title_note = 0x7f0a00b7;
        public static final int cta_setting_data_option_description = 0x7f0a00b8;
        public static final int cta_setting_data_option_title = 0x7f0a00b9;
        public static final int default_cityid = 0x7f0a00ba;
        public static final int default_cityname = 0x7f0a00bb;
        public static final int default_temp_unit = 0x7f0a00bc;
        public static final int default_temp_unit_no_sim = 0x7f0a00bd;
        public static final int dialog_button_allow = 0x7f0a00bf;
        public static final int dialog_button_deny = 0x7f0a00c1;
        public static final int dialog_location_settings_disabled_message = 0x7f0a00c2;
        public static final int dialog_location_settings_disabled_title = 0x7f0a00c3;
        public static final int fahrenheit = 0x7f0a00c4;
        public static final int fifteen_day_forecast = 0x7f0a00c5;
        public static final int forecast = 0x7f0a00c6;
        public static final int forecast_no_info = 0x7f0a00c7;
        public static final int format = 0x7f0a00c8;
        public static final int hint_set_high_accuracy_location = 0x7f0a00c9;
        public static final int location = 0x7f0a00ca;
        public static final int location_disabled = 0x7f0a00cb;
        public static final int location_name = 0x7f0a00cc;
        public static final int my_current_location = 0x7f0a00cd;
        public static final int no_connection = 0x7f0a00ce;
        public static final int not_found = 0x7f0a00cf;
        public static final int partner_code = 0x7f0a00d0;
        public static final int picker_title = 0x7f0a00d1;
        public static final int realfeel_tip = 0x7f0a00d2;
        public static final int resize = 0x7f0a00d3;
        public static final int save = 0x7f0a00d4;
        public static final int search = 0x7f0a00d5;
        public static final int searching = 0x7f0a00d6;
        public static final int searching_for_location = 0x7f0a00d7;
        public static final int set_up_location = 0x7f0a00d8;
        public static final int settings = 0x7f0a00d9;
        public static final int subtitle_expandable_weather = 0x7f0a00da;
        public static final int subtitle_standard_weather = 0x7f0a00db;
        public static final int tap_to_see = 0x7f0a00dc;
        public static final int tap_to_setup = 0x7f0a00dd;
        public static final int tap_to_setup_location = 0x7f0a00de;
        public static final int tip = 0x7f0a00df;
        public static final int toast_could_not_find_location = 0x7f0a00e0;
        public static final int toast_no_network_connection = 0x7f0a00e1;
        public static final int today = 0x7f0a00e2;
        public static final int tonight = 0x7f0a00e3;
        public static final int update_failed = 0x7f0a00e4;
        public static final int use_my_current_location = 0x7f0a00e5;
        public static final int usemylocationconsent_message = 0x7f0a00e6;
        public static final int usemylocationconsent_privacy = 0x7f0a00e7;
        public static final int usemylocationconsent_title = 0x7f0a00e8;
        public static final int weather_widgets = 0x7f0a00e9;
        public static final int weekdays_fri = 0x7f0a00ea;
        public static final int weekdays_mon = 0x7f0a00eb;
        public static final int weekdays_sat = 0x7f0a00ec;
        public static final int weekdays_sun = 0x7f0a00ed;
        public static final int weekdays_thu = 0x7f0a00ee;
        public static final int weekdays_tue = 0x7f0a00ef;
        public static final int weekdays_wed = 0x7f0a00f0;
        public static final int welcome = 0x7f0a00f1;
        public static final int dialog_button_accept_cap = 0x7f0a00be;
        public static final int dialog_button_decline_cap = 0x7f0a00c0;

        public static final int defaultTempUnit = 0x7f0a00f2;
        public static final int update_interval_option_12hours = 0x7f0a00f3;
        public static final int update_interval_option_2hours = 0x7f0a00f4;
        public static final int update_interval_option_30min = 0x7f0a00f5;
        public static final int update_interval_option_4hours = 0x7f0a00f6;
        public static final int update_interval_option_6hours = 0x7f0a00f7;
        public static final int update_interval_option_hour = 0x7f0a00f8;
        public static final int update_interval = 0x7f0a00f9;
    }

    public static final class array {
        public static final int accuweather_supported_lang = 0x7f050000;
        public static final int accuweather_supported_lang_w_countries = 0x7f050001;
    }

    public static final class attr {
    }

    public static final class dimen {
        public static final int bottom_label_v_offset = 0x7f060000;
        public static final int dialog_bottom_margin = 0x7f060001;
        public static final int dialog_horizontal_margin = 0x7f060002;
        public static final int dialog_top_margin = 0x7f060003;
        public static final int home_default_cell_height = 0x7f060004;
        public static final int max_widget_height = 0x7f060005;
        public static final int minheightland = 0x7f060006;
        public static final int minheightport = 0x7f060007;
        public static final int minresizeheightland = 0x7f060008;
        public static final int minresizeheightport = 0x7f060009;
        public static final int minresizewidthland = 0x7f06000a;
        public static final int minresizewidthport = 0x7f06000b;
        public static final int minwidthland = 0x7f06000c;
        public static final int minwidthport = 0x7f06000d;
        public static final int w_expanded_y_position = 0x7f06000e;
        public static final int w_settings_tip_left_margin = 0x7f06000f;
        public static final int w_singlerow_expanded_plate_height = 0x7f060010;
        public static final int w_text_large = 0x7f060011;
        public static final int w_text_medium = 0x7f060012;
        public static final int w_text_medium_large = 0x7f060013;
        public static final int w_text_medium_small = 0x7f060014;
        public static final int w_text_small = 0x7f060015;
        public static final int widget_margin_bottom = 0x7f060016;
        public static final int widget_margin_left = 0x7f060017;
        public static final int widget_margin_right = 0x7f060018;
        public static final int widget_margin_top = 0x7f060019;

        public static final int t_text_huge = 0x7f06001a;
        public static final int t_text_large = 0x7f06001b;
        public static final int t_text_medium = 0x7f06001c;
        public static final int t_text_medium_large = 0x7f06001d;
        public static final int t_text_minimum = 0x7f06001e;
        public static final int t_text_small = 0x7f06001f;
        public static final int w_widget_height = 0x7f060020;
        public static final int w_widget_margin = 0x7f060021;
        public static final int w_widget_width = 0x7f060022;
    }

    public static final class style {
        public static final int ApplicationTheme = 0x7f0b0000;
        public static final int ExpandedWidgetTheme = 0x7f0b0001;
    }

    public static final class fraction {
        public static final int scale_weather_graphics = 0x7f070000;
    }

    public static final class id {
        public static final int access_header = 0x7f0d0000;
        public static final int listText = 0x7f0d0001;
        public static final int menu_search = 0x7f0d0003;
        public static final int tipText = 0x7f0d0002;

        public static final int save_button = 0x7f0d0004;
        public static final int searchButton = 0x7f0d0005;
        public static final int searchText = 0x7f0d0006;
    }

    public static final class integer {
        public static final int density_scale_value = 0x7f080001;
        public static final int w_bitmap_dpi = 0x7f080000;

        public static final int backplate_normal_height = 0x7f080002;
        public static final int backplate_normal_width = 0x7f080003;
        public static final int bitmap_density = 0x7f080004;
    }

    public static final class xml {
        public static final int weater_preference = 0x7f040000;
    }

    public static final class plurals {
        public static final int last_updated_days = 0x7f090000;
        public static final int last_updated_hours = 0x7f090001;
    }

}
