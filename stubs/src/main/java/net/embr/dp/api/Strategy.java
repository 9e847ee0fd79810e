/* Stand-in for the host's connection strategy interface (new and lost connections). */
package net.embr.dp.api;

public interface Strategy {
	public void execute(Context context);
}
