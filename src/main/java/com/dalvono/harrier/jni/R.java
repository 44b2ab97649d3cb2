package com.dalvono.harrier.jni;

/**
 * Container class for app resources
 */
public final class R {

    /**
     * Private constructor for avoiding class-instances
     */
    private R() {
    }

    /**
     * Container class for drawable resources
     */
    public static final class drawable {
        /**
         * Private constructor for avoiding class-instances
         */
        private drawable() {
        }

        /** Application icon */
        public static final int ic_launcher = 0x7F080072;
    }

    /**
     * Container class for string resources
     */
    public static final class string {
        /**
         * Private constructor for avoiding class-instances
         */
        private string() {
        }

        /** Application name */
        public static final int app_name = 0x7F110039;
    }

    /**
     * Container class for style resources
     */
    public static final class style {
        /**
         * Private constructor for avoiding class-instances
         */
        private style() {
        }

        /** Base application theme */
        public static final int AppBaseTheme = 0x7F120007;

        /** Application theme */
        public static final int AppTheme = 0x7F120008;
    }
}
