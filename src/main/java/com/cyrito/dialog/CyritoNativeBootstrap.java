/*
 * Registers one dialog at bootstrap under the key cyrito:menu and adds it to the pause-screen and
 * quick-action tags, so clients offer it from those screens. Texts come from the pause section of
 * the menu customization, with the branding name filled in. Each route in pauseOrder becomes a
 * button whose click sends a custom key that carries the route.
 */
package com.cyrito.dialog;

import com.cyrito.config.Branding;
import com.cyrito.config.Customization;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import io.papermc.paper.registry.event.RegistryEvents;
import io.papermc.paper.registry.keys.DialogKeys;
import io.papermc.paper.registry.keys.tags.DialogTagKeys;

import java.util.List;
import net.kyori.adventure.key.Key;

import org.bukkit.configuration.file.YamlConfiguration;

/** Bootstrap registration of the Paper-native CyriTo pause menu dialog. */
public final class CyritoNativeBootstrap implements PluginBootstrap {
  /**
   * The config files are read from the data directory when bootstrap runs. The dialog itself is
   * built later, when the dialog registry composes, and the tag additions run after tags flatten.
   * The dialog closes with Escape and, because pause is false, does not pause the game.
   */
  @Override public void bootstrap(BootstrapContext context){Customization menus=Customization.load(context.getDataDirectory());YamlConfiguration config=Customization.read(context.getDataDirectory().resolve("config.yml"),"config.yml");String server=Branding.name(config);TypedKey<Dialog>key=DialogKeys.create(Key.key("cyrito:menu"));context.getLifecycleManager().registerEventHandler(RegistryEvents.DIALOG.compose(),event->event.registry().register(key,builder->builder.base(DialogBase.builder(NativeText.component(menus.pause("title"),server)).externalTitle(NativeText.component(menus.pause("external-title"),server)).canCloseWithEscape(true).pause(false).build()).type(DialogType.multiAction(menus.pauseOrder().stream().map(route->button(menus.pause(labelKey(route)),route,menus.pauseWidth(),server)).toList()).columns(1).exitAction(ActionButton.builder(NativeText.component(menus.pause("close-label"),server)).build()).build())));context.getLifecycleManager().registerEventHandler(LifecycleEvents.TAGS.postFlatten(RegistryKey.DIALOG),event->{event.registrar().addToTag(DialogTagKeys.PAUSE_SCREEN_ADDITIONS,List.of(key));event.registrar().addToTag(DialogTagKeys.QUICK_ACTIONS,List.of(key));});}

  /**
   * Every button shares the configured pause width and sends a custom click with no payload.
   */
  private ActionButton button(String label,String route,int width,String server){return ActionButton.builder(NativeText.component(label,server)).width(width).action(DialogAction.customClick(Key.key(buttonKey(route)),null)).build();}
  /**
   * Route "travel" gives "cyrito:open/travel" and label path "labels.travel". Adventure's Key.key
   * throws if the route holds characters a key value does not allow.
   */
  private static String buttonKey(String route){return "cyrito:open/"+route;}
  private static String labelKey(String route){return "labels."+route;}
}
