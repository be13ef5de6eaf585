package me.pellania.unlockpremium;

public final class R {

    private R() {
    }

    public static final class id {

        public static final int premium_description = 2131296638;

        public static final int premium_icon = 2131296639;

        public static final int premium_title = 2131296640;

        public static final int progressBar = 2131296645;

        public static final int recyclerView = 2131296652;

        public static final int restore_button = 2131296654;

        public static final int unlock_button = 2131296797;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_unlock_premium = 2131492906;

        public static final int activity_unlock_premium_item = 2131492907;

        private layout() {
        }
    }

    public static final class string {

        public static final int premium_no_thanks = 2131886347;

        public static final int premium_restore = 2131886350;

        public static final int premium_unlock = 2131886354;

        public static final int premium_unlock_intro = 2131886355;

        private string() {
        }
    }
}
