package SybeRia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Основа тестов с одной заглушкой счетчика (пользователь admin, пароль admin) на класс. */
public abstract class MeterTestBase {
    static MeterStandIn meter;

    @BeforeAll
    static void StartMeter() throws Exception {
        meter = new MeterStandIn("admin", "admin");
    }

    @AfterAll
    static void StopMeter() {
        meter.close();
    }
}
