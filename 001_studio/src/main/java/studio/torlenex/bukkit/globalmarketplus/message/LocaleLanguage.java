/*
 * Picks one of three message languages from the JVM default locale, each carrying a folder name
 * string; exact Simplified and Traditional Chinese locales are tested first.
 */
package studio.torlenex.bukkit.globalmarketplus.message;

import java.util.Locale;

public enum LocaleLanguage {
    
    SIMPLIFIED_CHINESE("Simplified-Chinese"),
    TRADITIONAL_CHINESE("Traditional-Chinese"),
    ENGLISH("English");
    
    private final String folderName;
    
    public static LocaleLanguage getLocaleLanguage() {
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return SIMPLIFIED_CHINESE;
        } else if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return TRADITIONAL_CHINESE;
        } else if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
            return SIMPLIFIED_CHINESE;
        } else {
            return ENGLISH;
        }
    }
    
    private LocaleLanguage(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }
    
}
