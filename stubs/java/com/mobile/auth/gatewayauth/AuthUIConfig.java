/*
 * Stand-in for the Aliyun one-click phone login SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that cannot be had here: the look of the login page. The page here uses its size and
 * background, the number size, the login button and the privacy line; the placement and
 * animation settings are taken and not reproduced.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.Color;

public class AuthUIConfig {
    final String pageBackgroundPath;
    final int dialogWidth;
    final int dialogHeight;
    final int numberSizeDp;
    final String logBtnBackgroundPath;
    final int logBtnWidth;
    final int logBtnHeight;
    final String logBtnText;
    final int logBtnTextSizeDp;
    final int logBtnTextColor;
    final boolean checkboxHidden;
    final String privacyOneName;
    final int privacyBaseColor;
    final int privacyColor;
    final String privacyPrefix;
    final String privacySuffix;

    private AuthUIConfig(Builder b) {
        pageBackgroundPath = b.pageBackgroundPath;
        dialogWidth = b.dialogWidth;
        dialogHeight = b.dialogHeight;
        numberSizeDp = b.numberSizeDp;
        logBtnBackgroundPath = b.logBtnBackgroundPath;
        logBtnWidth = b.logBtnWidth;
        logBtnHeight = b.logBtnHeight;
        logBtnText = b.logBtnText;
        logBtnTextSizeDp = b.logBtnTextSizeDp;
        logBtnTextColor = b.logBtnTextColor;
        checkboxHidden = b.checkboxHidden;
        privacyOneName = b.privacyOneName;
        privacyBaseColor = b.privacyBaseColor;
        privacyColor = b.privacyColor;
        privacyPrefix = b.privacyPrefix;
        privacySuffix = b.privacySuffix;
    }

    public static class Builder {
        private String pageBackgroundPath;
        private int dialogWidth = 335;
        private int dialogHeight = 286;
        private int numberSizeDp = 24;
        private String logBtnBackgroundPath;
        private int logBtnWidth = 303;
        private int logBtnHeight = 44;
        private String logBtnText = "";
        private int logBtnTextSizeDp = 16;
        private int logBtnTextColor = Color.WHITE;
        private boolean checkboxHidden;
        private String privacyOneName;
        private int privacyBaseColor = Color.GRAY;
        private int privacyColor = Color.BLUE;
        private String privacyPrefix = "";
        private String privacySuffix = "";

        public Builder setPageBackgroundPath(String drawableName) {
            this.pageBackgroundPath = drawableName;
            return this;
        }

        public Builder setDialogWidth(int dp) {
            this.dialogWidth = dp;
            return this;
        }

        public Builder setDialogHeight(int dp) {
            this.dialogHeight = dp;
            return this;
        }

        /**
         * Ignored here, unlike the Aliyun SDK, where true puts the login dialog at the screen's
         * bottom.
         */
        public Builder setDialogBottom(boolean bottom) {
            return this;
        }

        /**
         * Animation names are dropped here and in setAuthPageActOut; the Aliyun SDK animates the
         * page with them.
         */
        public Builder setAuthPageActIn(String enterAnim, String exitAnim) {
            return this;
        }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) {
            return this;
        }

        /**
         * This and the logo, slogan and switch-account setters are no-ops here; the Aliyun SDK
         * hides those parts.
         */
        public Builder setNavHidden(boolean hidden) {
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return this;
        }

        /**
         * Gravity and offset setters keep nothing here; the Aliyun SDK moves the number, button
         * and privacy line with them.
         */
        public Builder setNumberLayoutGravity(int gravity) {
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            return this;
        }

        public Builder setNumberSizeDp(int dp) {
            this.numberSizeDp = dp;
            return this;
        }

        public Builder setLogBtnBackgroundPath(String drawableName) {
            this.logBtnBackgroundPath = drawableName;
            return this;
        }

        public Builder setLogBtnLayoutGravity(int gravity) {
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            return this;
        }

        public Builder setLogBtnWidth(int dp) {
            this.logBtnWidth = dp;
            return this;
        }

        public Builder setLogBtnHeight(int dp) {
            this.logBtnHeight = dp;
            return this;
        }

        public Builder setLogBtnText(String text) {
            this.logBtnText = text;
            return this;
        }

        public Builder setLogBtnTextSizeDp(int dp) {
            this.logBtnTextSizeDp = dp;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            this.logBtnTextColor = color;
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            this.checkboxHidden = hidden;
            return this;
        }

        public Builder setProtocolGravity(int gravity) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offsetY) {
            return this;
        }

        /**
         * The url is dropped here, so the name shows as plain text; the Aliyun SDK links it to
         * that page.
         */
        public Builder setAppPrivacyOne(String name, String url) {
            this.privacyOneName = name;
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            this.privacyBaseColor = baseColor;
            this.privacyColor = color;
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            this.privacyPrefix = prefix;
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            this.privacySuffix = suffix;
            return this;
        }

        public AuthUIConfig create() {
            return new AuthUIConfig(this);
        }
    }
}
