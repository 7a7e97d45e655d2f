package standin;

/**
 * The shell's endpoints on the stand-in server: the short links that Code 106 pictures carry. The
 * scanner resolves one redirect step with a HEAD request; each link answers 302 with the action
 * it leads to.
 */
class ShellEndpoints {
	static void register(StandInServer server) {
		server.route("/code106/tickets", request -> "redirect:bet106tickets://");
	}
}
