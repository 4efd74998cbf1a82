/*
 * Groups the immutable value types passed between the player's clients, adapters and stores.
 * Channel, CabinetPlaylist and TokenInfo turn null optional strings into "" (or "M3U" for a
 * playlist type), so callers can test isEmpty() without null checks. Channel's id, name, group and
 * logo, Program's title, and every AuthResult and CabinetStatus field are stored as given. Shorter
 * constructors delegate to the full one with empty defaults.
 */
package at.mylist.player.mobile;

import java.util.List;
import java.util.Locale;

final class Models {
    static final class Channel {
        final String id;
        final String name;
        final String group;
        final String logo;
        /**
         * Number of archive days; PlayerChannelAdapter adds an archive note only when this is
         * above zero.
         */
        final int recDays;
        final String directUrl;
        final String tvgId;
        final String tvgName;
        final String epgSource;

        /**
         * Shorter overloads pass "" for the missing optional fields, which the full constructor
         * keeps as "".
         */
        Channel(String id, String name, String group, String logo, int recDays) {
            this(id, name, group, logo, recDays, "", "", "", "");
        }

        Channel(String id, String name, String group, String logo, int recDays, String directUrl) {
            this(id, name, group, logo, recDays, directUrl, "", "", "");
        }

        Channel(String id, String name, String group, String logo, int recDays, String directUrl, String tvgId, String tvgName, String epgSource) {
            this.id = id;
            this.name = name;
            this.group = group;
            this.logo = logo;
            this.recDays = recDays;
            this.directUrl = directUrl == null ? "" : directUrl;
            this.tvgId = tvgId == null ? "" : tvgId;
            this.tvgName = tvgName == null ? "" : tvgName;
            this.epgSource = epgSource == null ? "" : epgSource;
        }
    }

    static final class Program {
        final long start;
        final long stop;
        final String title;

        Program(long start, long stop, String title) {
            this.start = start;
            this.stop = stop;
            this.title = title;
        }
    }

    /**
     * Pairs a channel's current and following program; the constructor stores both as given, null
     * included.
     */
    static final class NowNext {
        final Program now;
        final Program next;

        NowNext(Program now, Program next) {
            this.now = now;
            this.next = next;
        }
    }

    static final class AuthResult {
        final String cookie;
        final String label;
        /**
         * Stores the caller's list without copying, so later changes to that list show through
         * here.
         */
        final List<Channel> channels;

        AuthResult(String cookie, String label, List<Channel> channels) {
            this.cookie = cookie;
            this.label = label;
            this.channels = channels;
        }
    }

    static final class CabinetStatus {
        final boolean created;
        final int limit;
        final String login;
        final boolean hasPassword;
        final String currentId;
        final String currentLabel;
        final boolean currentSaved;
        final List<CabinetPlaylist> playlists;

        CabinetStatus(boolean created, int limit, String login, boolean hasPassword, String currentId, String currentLabel, boolean currentSaved, List<CabinetPlaylist> playlists) {
            this.created = created;
            this.limit = limit;
            this.login = login;
            this.hasPassword = hasPassword;
            this.currentId = currentId;
            this.currentLabel = currentLabel;
            this.currentSaved = currentSaved;
            this.playlists = playlists;
        }
    }

    static final class CabinetPlaylist {
        final String id;
        final String label;
        final String url;
        final int channelsCount;
        final boolean current;
        final String type;
        final boolean local;
        final long addedAt;
        final String sourceToken;
        final String managedBy;
        final String subscriptionStart;
        final String subscriptionEnd;

        /**
         * Defaults are type "M3U", not local, addedAt 0, and empty token, manager and subscription
         * fields.
         */
        CabinetPlaylist(String id, String label, String url, int channelsCount, boolean current) {
            this(id, label, url, channelsCount, current, "M3U", false, 0L, "", "", "", "");
        }

        CabinetPlaylist(String id, String label, String url, int channelsCount, boolean current, String type, boolean local) {
            this(id, label, url, channelsCount, current, type, local, 0L, "", "", "", "");
        }

        CabinetPlaylist(String id, String label, String url, int channelsCount, boolean current, String type, boolean local, long addedAt) {
            this(id, label, url, channelsCount, current, type, local, addedAt, "", "", "", "");
        }

        CabinetPlaylist(String id, String label, String url, int channelsCount, boolean current, String type, boolean local, long addedAt, String sourceToken, String managedBy, String subscriptionStart, String subscriptionEnd) {
            this.id = id;
            this.label = label;
            this.url = url;
            this.channelsCount = channelsCount;
            this.current = current;
            this.type = type == null ? "M3U" : type;
            this.local = local;
            this.addedAt = addedAt;
            // The token is trimmed and upper-cased with Locale.ROOT so comparisons ignore case and
            // device locale; for example " ab12 " becomes "AB12".
            this.sourceToken = sourceToken == null ? "" : sourceToken.trim().toUpperCase(Locale.ROOT);
            this.managedBy = managedBy == null ? "" : managedBy.trim();
            this.subscriptionStart = subscriptionStart == null ? "" : subscriptionStart.trim();
            this.subscriptionEnd = subscriptionEnd == null ? "" : subscriptionEnd.trim();
        }

        /**
         * True for any non-blank token, since blank input normalizes to "".
         */
        boolean tokenBacked() {
            return !sourceToken.isEmpty();
        }
    }

    static final class TokenInfo {
        final String token;
        final String managedBy;
        final String subscriptionStart;
        final String subscriptionEnd;

        TokenInfo(String token, String managedBy, String subscriptionStart, String subscriptionEnd) {
            // Same normalization as CabinetPlaylist.sourceToken, so tokens from both types compare
            // equal.
            this.token = token == null ? "" : token.trim().toUpperCase(Locale.ROOT);
            this.managedBy = managedBy == null ? "" : managedBy.trim();
            this.subscriptionStart = subscriptionStart == null ? "" : subscriptionStart.trim();
            this.subscriptionEnd = subscriptionEnd == null ? "" : subscriptionEnd.trim();
        }

        /**
         * Compares managedBy with a fixed marker ignoring case; managedBy is already trimmed, so
         * surrounding spaces do not matter.
         */
        boolean isRustvAdmin() {
            return "rustv_admin".equalsIgnoreCase(managedBy);
        }
    }
}
