// Stand-in for JDA 4's RestAction: the in-process Discord answers at once, so queue() runs it too.
package net.dv8tion.jda.api.requests;

import java.util.function.Supplier;

public class RestAction<T> {

	private final Supplier<T> request;

	public RestAction(Supplier<T> request) {
		this.request = request;
	}

	public T complete() {
		return request.get();
	}

	public void queue() {
		try {
			complete();
		} catch (RuntimeException e) {
			System.out.println("[Discord] RestAction queue returned failure: " + e);
		}
	}
}
