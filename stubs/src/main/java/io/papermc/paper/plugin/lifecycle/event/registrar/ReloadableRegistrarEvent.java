/* Stand-in for the Paper API: a registrar event that may fire again on reload. */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
