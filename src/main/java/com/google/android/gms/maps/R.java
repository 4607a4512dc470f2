package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_backgroundColor = 1;
        public static final int MapAttrs_cameraBearing = 2;
        public static final int MapAttrs_cameraMaxZoomPreference = 3;
        public static final int MapAttrs_cameraMinZoomPreference = 4;
        public static final int MapAttrs_cameraTargetLat = 5;
        public static final int MapAttrs_cameraTargetLng = 6;
        public static final int MapAttrs_cameraTilt = 7;
        public static final int MapAttrs_cameraZoom = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static final int MapAttrs_liteMode = 13;
        public static final int MapAttrs_mapColorScheme = 14;
        public static final int MapAttrs_mapId = 15;
        public static final int MapAttrs_mapType = 16;
        public static final int MapAttrs_uiCompass = 17;
        public static final int MapAttrs_uiMapToolbar = 18;
        public static final int MapAttrs_uiRotateGestures = 19;
        public static final int MapAttrs_uiScrollGestures = 20;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
        public static final int MapAttrs_uiTiltGestures = 22;
        public static final int MapAttrs_uiZoomControls = 23;
        public static final int MapAttrs_uiZoomGestures = 24;
        public static final int MapAttrs_useViewLifecycle = 25;
        public static final int MapAttrs_zOrderOnTop = 26;
        public static final int[] MapAttrs = {2130903083, 2130903093, 2130903115, 2130903116, 2130903117, 2130903118, 2130903119, 2130903120, 2130903121, 2130903215, 2130903216, 2130903217, 2130903218, 2130903239, 2130903242, 2130903243, 2130903244, 2130903356, 2130903357, 2130903358, 2130903359, 2130903360, 2130903361, 2130903362, 2130903363, 2130903364, 2130903378};

        private styleable() {
        }
    }

    public static final class id {
        public static final int dark = 2131231363;
        public static final int follow_system = 2131231423;
        public static final int hybrid = 2131231430;
        public static final int light = 2131231440;
        public static final int none = 2131231539;
        public static final int normal = 2131231540;
        public static final int satellite = 2131231577;
        public static final int terrain = 2131231620;

        private id() {
        }
    }

    public static final class attr {
        public static final int ambientEnabled = 2130903083;
        public static final int backgroundColor = 2130903093;
        public static final int cameraBearing = 2130903115;
        public static final int cameraMaxZoomPreference = 2130903116;
        public static final int cameraMinZoomPreference = 2130903117;
        public static final int cameraTargetLat = 2130903118;
        public static final int cameraTargetLng = 2130903119;
        public static final int cameraTilt = 2130903120;
        public static final int cameraZoom = 2130903121;
        public static final int latLngBoundsNorthEastLatitude = 2130903215;
        public static final int latLngBoundsNorthEastLongitude = 2130903216;
        public static final int latLngBoundsSouthWestLatitude = 2130903217;
        public static final int latLngBoundsSouthWestLongitude = 2130903218;
        public static final int liteMode = 2130903239;
        public static final int mapColorScheme = 2130903242;
        public static final int mapId = 2130903243;
        public static final int mapType = 2130903244;
        public static final int uiCompass = 2130903356;
        public static final int uiMapToolbar = 2130903357;
        public static final int uiRotateGestures = 2130903358;
        public static final int uiScrollGestures = 2130903359;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130903360;
        public static final int uiTiltGestures = 2130903361;
        public static final int uiZoomControls = 2130903362;
        public static final int uiZoomGestures = 2130903363;
        public static final int useViewLifecycle = 2130903364;
        public static final int zOrderOnTop = 2130903378;

        private attr() {
        }
    }
}
