package SybeRia;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Основа тестов с одной заглушкой счетчика (пользователь admin, пароль admin) на класс. */
public abstract class MeterTestBase {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static MeterStandIn meter;

    /** Первые группы всех совпадений выражения по порядку. */
    static List<String> Find(String sText, String sRegex) {
        List<String> lst = new ArrayList<>();
        Matcher m = Pattern.compile(sRegex).matcher(sText);
        while (m.find())
            lst.add(m.group(1));
        return lst;
    }

    @BeforeAll
    static void StartMeter() throws Exception {
        meter = new MeterStandIn("admin", "admin");
    }

    @AfterAll
    static void StopMeter() {
        meter.close();
    }
}
