package teos;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Part of the stand-in TEOS server: a failing answer. A content file {@code <path>.status} holding
 * an HTTP status code (say 500) makes the server answer any request for {@code <path>} with that
 * status and an empty body, as a server that refuses or fails a request does.
 */
final class Status {
    private Status() {}

    /** Answers with the status of {@code <path>.status} when that file exists; false otherwise. */
    static boolean answer(Path content, String path, HttpExchange ex) throws IOException {
        Path f = content.resolve(path.replaceFirst("^/+", "") + ".status").normalize();
        if (!f.startsWith(content) || !Files.isRegularFile(f)) {
            return false;
        }
        ex.sendResponseHeaders(Integer.parseInt(Files.readString(f).trim()), -1);
        ex.close();
        return true;
    }
}
