package com.drarator.rebuilt;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_app = 2131099729;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 2131230762;
        public static int playerAdSlot = 2131230845;
        public static int playerStatus = 2131230846;
        public static int playerView = 2131230847;
        public static int qualities = 2131230849;
        public static int videoTitle = 2131230873;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_player = 2131361792;

        private layout() {
        }
    }
}
