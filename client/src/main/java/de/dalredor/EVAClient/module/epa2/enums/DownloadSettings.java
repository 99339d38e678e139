/*
 * Holds the choice of what to do after a download as an enum whose constants each carry a string
 * code, with a lookup from that code back to its constant.
 */
package de.dalredor.EVAClient.module.epa2.enums;

import java.util.Objects;

public class DownloadSettings {
    public enum PostDownloadAction {
        NONE("none"),
        OPEN_FIRST("openFirst"),
        OPEN_ALL("openAll");

        private final String value;

        /**
         * Compares codes with Objects.equals, so a null or unknown code falls back to NONE rather
         * than failing.
         */
        public static PostDownloadAction getPostDownloadAction(String value) {
            for (PostDownloadAction postDownloadAction : PostDownloadAction.values())
                if (Objects.equals(postDownloadAction.getValue(), value))
                    return postDownloadAction;
            return PostDownloadAction.NONE;
        }

        private PostDownloadAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };
    }
