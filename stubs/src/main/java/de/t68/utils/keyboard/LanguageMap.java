// Stand-in for an on-screen keyboard component: the known keyboard layouts by language code.
package de.t68.utils.keyboard;

import java.util.LinkedHashMap;
import java.util.Locale;

public class LanguageMap extends LinkedHashMap<String, KeyboardLayout>
{
  private static final LanguageMap INSTANCE = new LanguageMap();

  private LanguageMap()
  {
    put("en", new KeyboardLayout("English", Locale.ENGLISH,
        new String[] { "`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./" },
        new String[] { "~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"", "ZXCVBNM<>?" }));
    put("de", new KeyboardLayout("Deutsch", Locale.GERMAN,
        new String[] { "^1234567890\u00df\u00b4", "qwertzuiop\u00fc+", "asdfghjkl\u00f6\u00e4#", "<yxcvbnm,.-" },
        new String[] { "\u00b0!\"\u00a7$%&/()=?`", "QWERTZUIOP\u00dc*", "ASDFGHJKL\u00d6\u00c4'", ">YXCVBNM;:_" }));
    put("fr", new KeyboardLayout("Fran\u00e7ais", Locale.FRENCH,
        new String[] { "\u00b2&\u00e9\"'(-\u00e8_\u00e7\u00e0)=", "azertyuiop^$", "qsdfghjklm\u00f9*", "<wxcvbn,;:!" },
        new String[] { "~1234567890\u00b0+", "AZERTYUIOP\u00a8\u00a3", "QSDFGHJKLM%\u00b5", ">WXCVBN?./\u00a7" }));
    put("ru", new KeyboardLayout("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", new Locale("ru"),
        new String[] { "\u04511234567890-=", "\u0439\u0446\u0443\u043a\u0435\u043d\u0433\u0448\u0449\u0437\u0445\u044a\\", "\u0444\u044b\u0432\u0430\u043f\u0440\u043e\u043b\u0434\u0436\u044d", "\u044f\u0447\u0441\u043c\u0438\u0442\u044c\u0431\u044e." },
        new String[] { "\u0401!\"\u2116;%:?*()_+", "\u0419\u0426\u0423\u041a\u0415\u041d\u0413\u0428\u0429\u0417\u0425\u042a/", "\u0424\u042b\u0412\u0410\u041f\u0420\u041e\u041b\u0414\u0416\u042d", "\u042f\u0427\u0421\u041c\u0418\u0422\u042c\u0411\u042e," }));
  }

  public static LanguageMap getInstance()
  {
    return INSTANCE;
  }

  /**
   * Layout of the default locale's language, English when there is none.
   */
  public KeyboardLayout getKeyboardLayoutForCurrentLocale()
  {
    KeyboardLayout layout = get(Locale.getDefault().getLanguage());
    return layout != null ? layout : get("en");
  }
}
