/*
 * Holds the emoji panel's pages as arrays of emoji strings and builds a second set of rows in
 * which each toned emoji is followed by its skin-tone forms. The rows are built once, in the
 * static block, when the class loads: each page is sized first by counting its toned emoji, then
 * filled cell by cell. Static initializers run in the order they appear, so pages, SKIN_TONES and
 * multiCharEmojis must stay declared above emojiRows and the block that reads them. Otherwise that
 * block would see null fields and fail at class load.
 */
package app.ui.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The emoji of the channel's emoji panel, drawn as text. pages holds one array per tab after
 * the first (faces, nature, food, activities, travel, objects, symbols, flags). emojiRows holds
 * the same pages with the five skin-tone forms after each emoji of multiCharEmojis.
 */
public class EmojiTable {

    /**
     * Tone modifiers in a fixed order; each toned emoji gets its five variants in this order,
     * right after itself.
     */
    private static final String[] SKIN_TONES = {"\uD83C\uDFFB", "\uD83C\uDFFC", "\uD83C\uDFFD", "\uD83C\uDFFE", "\uD83C\uDFFF"};

    /**
     * Each page is one space-separated literal split on single spaces, so every entry must be one
     * emoji with no spaces inside it.
     */
    public static final String[][] pages = {
            "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 🤨 🧐 🤓 😎 🤩 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 😶 😐 😑 😬 🙄 😯 😴 🤤 😪 😵 🤐 🤢 🤮 🤧 😷 🤒 🤕 👋 🤚 ✋ 👌 ✌\uFE0F 🤞 👍 👎 👊 ✊ 👏 🙌 🙏 💪".split(" "),
            "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🐙 🐠 🐟 🐬 🐳 🦈 🌵 🌲 🌳 🌴 🌱 🌿 🍀 🍁 🍂 🌷 🌹 🌺 🌸 🌼 🌻 🌞 🌝 🌛 ⭐ 🌟 ✨ ⚡ 🔥 🌈 ☀\uFE0F ⛅ ☁\uFE0F ❄\uFE0F 🌊".split(" "),
            "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍈 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🍆 🥑 🥦 🥒 🌽 🥕 🥔 🍠 🥐 🍞 🥖 🧀 🥚 🍳 🥞 🍗 🍖 🌭 🍔 🍟 🍕 🥪 🌮 🌯 🥗 🍝 🍜 🍲 🍛 🍣 🍱 🍤 🍚 🍙 🍘 🍥 🍧 🍨 🍦 🥧 🍰 🎂 🍮 🍭 🍬 🍫 🍿 🍩 🍪 🥛 ☕ 🍵 🥤".split(" "),
            "⚽ 🏀 🏈 ⚾ 🥎 🎾 🏐 🏉 🎱 🏓 🏸 🏒 🏑 🏏 🥅 ⛳ 🏹 🎣 🥊 🥋 🎽 ⛸\uFE0F 🥌 🛷 🎿 🏆 🥇 🥈 🥉 🏅 🎖\uFE0F 🎗\uFE0F 🎫 🎟\uFE0F 🎪 🎭 🎨 🎬 🎤 🎧 🎼 🎹 🥁 🎷 🎺 🎸 🎻 🎲 🎯 🎳 🎮 🎰 🧩".split(" "),
            "🚗 🚕 🚙 🚌 🚎 🏎\uFE0F 🚓 🚑 🚒 🚐 🚚 🚛 🚜 🛴 🚲 🛵 🏍\uFE0F 🚨 🚔 🚍 🚘 🚖 🚡 🚠 🚃 🚋 🚄 🚅 🚂 🚆 🚇 🚉 ✈\uFE0F 🛫 🛬 🚀 🛸 🚁 ⛵ 🚤 🛥\uFE0F 🚢 ⚓ 🚧 ⛽ 🚏 🗺\uFE0F 🗿 🗽 🗼 🏰 🏯 🏟\uFE0F 🎡 🎢 🎠 ⛲ 🏖\uFE0F 🏝\uFE0F 🏜\uFE0F 🌋 ⛰\uFE0F 🏔\uFE0F 🗻 🏕\uFE0F 🏠 🏡 🏢 🏥 🏦 🏨 🏪 🏫 🕌".split(" "),
            "⌚ 📱 💻 ⌨\uFE0F 🖥\uFE0F 🖨\uFE0F 🖱\uFE0F 💾 💿 📷 📹 🎥 📞 ☎\uFE0F 📺 📻 ⏰ ⌛ 💡 🔦 🕯\uFE0F 💰 💵 💳 💎 🔧 🔨 🔩 ⚙\uFE0F 💣 🔪 🔮 💊 💉 🔑 🗝\uFE0F 🚪 🛏\uFE0F 🛋\uFE0F 🚿 🛁 🎁 🎈 🎉 🎊 ✉\uFE0F 📦 📅 📌 📎 ✂\uFE0F 📝 ✏\uFE0F 🔍 🔒 📚 📖 🔔".split(" "),
            "❤\uFE0F 🧡 💛 💚 💙 💜 🖤 💔 ❣\uFE0F 💕 💞 💓 💗 💖 💘 💝 ☮\uFE0F ✝\uFE0F ☪\uFE0F 🕉\uFE0F ☯\uFE0F 🔯 ♈ ♉ ♊ ♋ ♌ ♍ ♎ ♏ ♐ ♑ ♒ ♓ 🆔 ⚛\uFE0F ✅ ☑\uFE0F ✔\uFE0F ✖\uFE0F ❌ ⭕ 🛑 ⛔ 🚫 💯 ❗ ❓ ‼\uFE0F ⁉\uFE0F ⚠\uFE0F ♻\uFE0F 🔅 🔆 🔱 ⚜\uFE0F 🔰 🆗 🆕 🆒 🆓 🆙 🔴 🟢 🔵 ⚪ ⚫ 🔺 🔻 💠 🔘 ▶\uFE0F ⏸\uFE0F ⏹\uFE0F ⏺\uFE0F ⏩ ⏪ ⬆\uFE0F ⬇\uFE0F ⬅\uFE0F ➡\uFE0F 🔄 🎵 🎶 ➕ ➖ ➗ ©\uFE0F ®\uFE0F ™\uFE0F".split(" "),
            "🏁 🚩 🎌 🏴 🏳\uFE0F 🇮🇷 🇦🇫 🇹🇯 🇮🇶 🇹🇷 🇦🇪 🇸🇦 🇶🇦 🇰🇼 🇴🇲 🇧🇭 🇦🇿 🇦🇲 🇵🇰 🇮🇳 🇨🇳 🇯🇵 🇰🇷 🇷🇺 🇺🇦 🇩🇪 🇫🇷 🇮🇹 🇪🇸 🇵🇹 🇬🇧 🇮🇪 🇳🇱 🇧🇪 🇨🇭 🇦🇹 🇸🇪 🇳🇴 🇩🇰 🇫🇮 🇬🇷 🇨🇦 🇺🇸 🇲🇽 🇧🇷 🇦🇷 🇦🇺 🇳🇿 🇿🇦 🇪🇬 🇲🇦 🇳🇬 🇮🇩 🇲🇾 🇹🇭".split(" ")
    };

    /**
     * Emoji that also come in the five skin tones.
     */
    public static final Set<String> multiCharEmojis = new HashSet<>(Arrays.asList(
            "👋", "🤚", "✋", "👌", "✌\uFE0F", "🤞", "👍", "👎", "👊", "✊", "👏", "🙌", "🙏", "💪"));

    /**
     * Has one row per page, so an index into pages is also an index into emojiRows.
     */
    public static final String[][] emojiRows = new String[pages.length][];

    static {
        for (int page = 0; page < pages.length; page++) {
            // The row gets one cell per emoji plus five per toned emoji. Only the first page holds
            // members of multiCharEmojis (14 of them), so it grows by 14 × 5 = 70 cells and the
            // other rows match their pages in length.
            String[] row = new String[pages[page].length + 5 * countToned(pages[page])];
            int cell = 0;
            for (String emoji : pages[page]) {
                row[cell++] = emoji;
                // The plain form goes in first and its tones follow, so a toned emoji takes six
                // cells in a row.
                if (multiCharEmojis.contains(emoji)) {
                    String base = emoji.replace("\uFE0F", "");
                    for (String tone : SKIN_TONES) {
                        row[cell++] = base + tone;
                    }
                }
            }
            emojiRows[page] = row;
        }
    }

    /**
     * Counts with the same contains test the fill loop uses, so the array size and the number of
     * cells written always agree.
     */
    private static int countToned(String[] page) {
        int count = 0;
        for (String emoji : page) {
            if (multiCharEmojis.contains(emoji)) {
                count++;
            }
        }
        return count;
    }
}
