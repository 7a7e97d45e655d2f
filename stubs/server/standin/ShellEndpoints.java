package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The shell's endpoints on the stand-in server: the short links that Code 106 pictures carry,
 * /code106/<name>, each mapped to the action it leads to by the content's code106/links.json. The
 * scanner resolves one redirect step with a HEAD request; a link answers 302 with its action, a
 * name that links.json lacks 404.
 */
class ShellEndpoints {
	static void register(StandInServer server) {
		server.route("/code106/", request -> {
			File links = new File(server.getContent(), "code106/links.json");
			try {
				JSONObject actions = new JSONObject(new String(Files.readAllBytes(links.toPath()), StandardCharsets.UTF_8));
				String name = request.path.substring("/code106/".length());
				return actions.has(name) ? "redirect:" + actions.getString(name) : null;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}
}
