package dev.sysator;

import java.util.List;
import java.util.function.Function;

/** The stand-in server, started in the loader's game class loader (mixins applied) and driven by command lines. */
public final class GameServer {

    private GameServer() {
    }

    @SuppressWarnings("unchecked")
    public static Function<String, List<String>> start(ClassLoader game) throws ReflectiveOperationException {
        return (Function<String, List<String>>) Class.forName("net.fabricmc.loader.GameStart", true, game)
                .getMethod("start", boolean.class).invoke(null, false);
    }
}
