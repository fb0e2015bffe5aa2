// Stand-in for the GetSocial SDK's UI configuration (SDK not served): the built-in texts and
// placeholder images of the views.
package im.getsocial.sdk.ui.internal.config;

public final class UiConfiguration {

    private static final UiConfiguration instance = new UiConfiguration();

    private final Theme theme = new Theme();
    private final Localization localization = new Localization();

    public static UiConfiguration getInstance() {
        return instance;
    }

    public Theme theme() {
        return theme;
    }

    public Localization localization() {
        return localization;
    }

    public static final class Theme {
        private final Placeholders placeholders = new Placeholders();

        public Placeholders placeholders() {
            return placeholders;
        }
    }

    public static final class Placeholders {
        private final Placeholder error = new Placeholder("placeholder_error.png");

        public Placeholder error() {
            return error;
        }
    }

    public static final class Placeholder {
        private final String image;

        Placeholder(String image) {
            this.image = image;
        }

        /** Asset path of the image. */
        public String image() {
            return image;
        }
    }

    public static final class Localization {
        private final Strings strings = new Strings();

        public Strings strings() {
            return strings;
        }
    }

    public static final class Strings {
        public final String errorTitle = "Oops!";
        public final String errorMessage = "Could not load the activities. Please try again.";
        public final String removeActivityConfirmation = "Remove this post?";
        public final String activitiesTitle = "Activities";
    }
}
