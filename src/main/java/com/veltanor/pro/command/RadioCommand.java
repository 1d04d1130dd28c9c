/*
 * Handles the /radio command and its tab completion. onCommand lowercases the first argument,
 * treating no arguments as "help", and passes it to one private handler per subcommand. Each
 * handler checks whether the sender is a player, checks permissions, usually finds the player's
 * nearest radio through plugin.radios(), and replies through plugin.messages() keys. Every path
 * returns true. The zip handler starts an asynchronous pack build, runs a repeating progress
 * timer, and handles the result back on the main thread. onTabComplete follows the same subcommand
 * tree and filters its suggestions through the case-insensitive prefix matcher match.
 */
package com.veltanor.pro.command;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.free.FreeEdition;
import com.veltanor.pro.free.FreeTrackLimitException;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.Track;
import com.veltanor.pro.util.TimeFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as both executor and tab completer. Its only field is the plugin reference,
 * so every handler reads radios, tracks, configs and messages fresh from the plugin on each call
 * and keeps no per-command state.
 */
public final class RadioCommand implements CommandExecutor, TabCompleter {
    /**
     * Shared by sendMod and clientModButton, so both buttons open the same page.
     */
    private static final String MOD_URL = "https://modrinth.com/mod/proximity-radio-client";
    private final VeltaNorPlugin plugin;
    public RadioCommand(VeltaNorPlugin plugin){this.plugin=plugin;}

    /**
     * Lowercasing with Locale.ROOT makes matching independent of the server's default locale, so
     * "MUTE" reaches the mute case. An unknown word sends unknown-command but still yields true,
     * so Bukkit never prints the plugin.yml usage text.
     */
    @Override public boolean onCommand(@NotNull CommandSender s,@NotNull Command c,@NotNull String l,@NotNull String[] a){
        String sub=a.length==0?"help":a[0].toLowerCase(Locale.ROOT);
        return switch(sub){
            case "help" -> help(s); case "mute","streamermode" -> mute(s,a);
            case "volume" -> volume(s,a); case "info" -> info(s); case "status" -> status(s); case "mod" -> mod(s); case "track" -> track(s,a);
            case "trust" -> trust(s,a); case "give" -> give(s,a); case "reload" -> reload(s);
            case "zip" -> zip(s); case "force" -> force(s,a); case "tier" -> tier(s,a); case "queue" -> queue(s,a); case "diagnose" -> diagnose(s); default -> {plugin.messages().send(s,"unknown-command"); yield true;}
        };
    }
    /**
     * Has no player check, so the console can use it as well. The admin section is added only for
     * senders holding veltanor.admin.
     */
    private boolean help(CommandSender s){s.sendMessage(plugin.messages().component("help-header"));s.sendMessage(plugin.messages().component("help-user"));if(s.hasPermission("veltanor.admin"))s.sendMessage(plugin.messages().component("help-admin"));return true;}
    /**
     * With no second argument, null is passed to toggleMute. Any second argument other than "on"
     * or "true" (case-insensitive) becomes false, so "off" and "yes" both give false. The reply
     * reads muted(p) after the call, so it reports the state toggleMute actually left.
     */
    private boolean mute(CommandSender s,String[] a){Player p=player(s);if(p==null)return true;if(!p.hasPermission("veltanor.command.mute"))return denied(s);Boolean value=null;if(a.length>1)value=a[1].equalsIgnoreCase("on")||a[1].equalsIgnoreCase("true");plugin.radios().toggleMute(p,value);plugin.messages().send(p,plugin.radios().muted(p)?"radio-muted":"radio-unmuted");return true;}
    /**
     * Checks run in a fixed order: player, permission, argument count, number parse, nearest
     * radio, canUse, then the tier must exist and allow private volume. The value is not
     * range-checked here. The reported number is read back through privateVolume, so the player
     * sees whatever setPrivateVolume stored. Players without the client mod get the deferred
     * message with a mod button instead.
     */
    private boolean volume(CommandSender s,String[] a){Player p=player(s);if(p==null)return true;if(!p.hasPermission("veltanor.command.volume"))return denied(s);if(a.length<2){s.sendMessage("Usage: /radio volume <0-100>");return true;}Integer value=number(s,a[1]);if(value==null)return true;RadioInstance r=plugin.radios().nearest(p).orElse(null);if(r==null){plugin.messages().send(p,"radio-not-found");return true;}if(!plugin.radios().canUse(p,r)){plugin.messages().send(p,"worldguard-denied");return true;}RadioTier tier=plugin.configs().tier(r.tierId()).orElse(null);if(tier==null||!tier.allowPrivateVolumeChange())return denied(s);plugin.radios().setPrivateVolume(p,r,value);int actual=plugin.radios().privateVolume(p.getUniqueId(),tier);if(plugin.clientMod().isModded(p))plugin.messages().send(p,"private-volume-changed",Map.of("volume",String.valueOf(actual)));else sendDeferredVolume(plugin,p,actual);return true;}
    /**
     * The placeholders are computed for the current time. The shuffle flag on the radio chooses
     * between the two now-playing message keys.
     */
    private boolean info(CommandSender s){Player p=player(s);if(p==null)return true;RadioInstance r=plugin.radios().nearest(p).orElse(null);if(r==null){plugin.messages().send(p,"radio-not-found");return true;}Map<String,String> v=plugin.radios().placeholders(r,System.currentTimeMillis());s.sendMessage(plugin.messages().component("ui-title",Map.of("radio",v.get("radio_name"))));s.sendMessage(plugin.messages().component(r.shuffle()?"ui-now-playing-shuffle":"ui-now-playing",Map.of("track",v.get("track"),"elapsed",v.get("elapsed"),"duration",v.get("duration"),"next",v.get("next_track"))));return true;}
    private boolean mod(CommandSender s){sendMod(plugin,s);return true;}

    /**
     * Sends the prefix component followed by a bold clickable button that opens MOD_URL, then the
     * mod-warning message. It is public static so that other classes can send the same prompt
     * without an instance.
     */
    public static void sendMod(VeltaNorPlugin plugin, CommandSender sender){
        Component button=Component.text("[ GET CLIENT MOD ]", NamedTextColor.LIGHT_PURPLE)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.openUrl(MOD_URL))
                .hoverEvent(HoverEvent.showText(Component.text("Open the official mod page", NamedTextColor.GRAY)));
        sender.sendMessage(plugin.messages().component("prefix").append(button));
        plugin.messages().send(sender,"mod-warning");
    }

    /**
     * Sent when a player sets a private volume but has no client mod. It combines the
     * private-volume-saved message, its volume placeholder, a space and the mod button into one
     * chat line.
     */
    public static void sendDeferredVolume(VeltaNorPlugin plugin, CommandSender sender, int volume){
        Component message=plugin.messages().prefixed("private-volume-saved",Map.of("volume",String.valueOf(volume))).append(Component.space()).append(clientModButton());
        sender.sendMessage(message);
    }

    /**
     * The same layout as sendDeferredVolume, but the caller supplies the message key and
     * placeholders.
     */
    public static void sendClientModRequired(VeltaNorPlugin plugin, CommandSender sender, String messageKey, Map<String,String> placeholders){
        Component message=plugin.messages().prefixed(messageKey,placeholders).append(Component.space()).append(clientModButton());
        sender.sendMessage(message);
    }

    /**
     * Builds a new component on each call with the same text, colour, click and hover as the
     * button in sendMod.
     */
    private static Component clientModButton(){
        return Component.text("[ GET CLIENT MOD ]", NamedTextColor.LIGHT_PURPLE)
                .decorate(TextDecoration.BOLD).clickEvent(ClickEvent.openUrl(MOD_URL))
                .hoverEvent(HoverEvent.showText(Component.text("Open the official mod page", NamedTextColor.GRAY)));
    }
    /**
     * The mute and client-mod lines always appear. The playback and listener lines appear only
     * when a radio is nearby, and in that case the nearby line shows the radio's tier id.
     */
    private boolean status(CommandSender s){Player p=player(s);if(p==null)return true;s.sendMessage(plugin.messages().component("status-header"));statusLine(s,"Global mute",(plugin.radios().muted(p)?"ON":"OFF"));statusLine(s,"Client mod",plugin.clientMod().isModded(p)?"CONNECTED":"NOT DETECTED");RadioInstance r=plugin.radios().nearest(p).orElse(null);statusLine(s,"Nearby radio",r==null?"NONE":r.tierId());if(r!=null){Map<String,String> v=plugin.radios().placeholders(r,System.currentTimeMillis());statusLine(s,"Playback",v.get("state")+" — "+v.get("track"));statusLine(s,"Listeners",v.get("listeners"));}return true;}
    /**
     * Each line is rendered from the status-line template using its label and value placeholders.
     */
    private void statusLine(CommandSender s,String label,String value){s.sendMessage(plugin.messages().component("status-line",Map.of("label",label,"value",value)));}
    /**
     * Listing needs only a nearby radio. Playing also requires canControl. If the radio's tier
     * cannot be resolved, the command returns without any message.
     */
    private boolean track(CommandSender s,String[] a){Player p=player(s);if(p==null)return true;RadioInstance r=plugin.radios().nearest(p).orElse(null);if(r==null){plugin.messages().send(p,"radio-not-found");return true;}RadioTier t=plugin.configs().tier(r.tierId()).orElse(null);if(t==null)return true;if(a.length<2||a[1].equalsIgnoreCase("list")){
            // Only tracks the tier permits are listed, 12 per page. The page count is (size+11)/12
            // with a minimum of 1: 25 tracks give 3 pages, and a request for page 5 is clamped to
            // 3, starting at index 24 and showing one entry. Page 0 or a negative page clamps to
            // 1, and a non-numeric page sends track-usage. With no tracks the header, the empty
            // message and the footer still appear. "play" without an id, or any other word, falls
            // through to track-usage.
            List<Track> tracks=plugin.tracks().tracks().stream().filter(x->t.permitsTrack(x.id())).toList();int page=1;if(a.length>=3){try{page=Integer.parseInt(a[2]);}catch(NumberFormatException ignored){plugin.messages().send(p,"track-usage");return true;}}int pages=Math.max(1,(tracks.size()+11)/12);page=Math.max(1,Math.min(pages,page));plugin.messages().send(p,"track-list-header",Map.of("page",String.valueOf(page),"pages",String.valueOf(pages)));int first=(page-1)*12;for(int i=first;i<Math.min(tracks.size(),first+12);i++){Track x=tracks.get(i);plugin.messages().send(p,"track-list-item",Map.of("id",x.id(),"title",x.title(),"artist",x.artist()==null||x.artist().isBlank()?"Unknown artist":x.artist(),"duration",TimeFormat.duration(x.durationMillis())));}if(tracks.isEmpty())plugin.messages().send(p,"track-list-empty");plugin.messages().send(p,"track-list-footer",Map.of("page",String.valueOf(page),"pages",String.valueOf(pages)));return true;}if(a[1].equalsIgnoreCase("play")&&a.length>=3){if(!plugin.radios().canControl(p,r))return denied(s);Track trk=plugin.tracks().track(a[2]).orElse(null);if(trk==null||!t.permitsTrack(trk.id())){plugin.messages().send(p,"track-not-found",Map.of("track",a[2]));return true;}plugin.radios().select(r,trk.id());plugin.messages().send(p,"track-changed",Map.of("track",trk.displayName()));return true;}plugin.messages().send(p,"track-usage");return true;}
    /**
     * The radio id in a[1] is resolved only among the caller's own radios through ownedTrustRadio.
     * The list maps UUIDs to their last known names and falls back to the UUID string. Add and
     * remove need the target online under the exact name, change trustedPlayers directly, and then
     * request a save.
     */
    private boolean trust(CommandSender s,String[] a){Player p=player(s);if(p==null)return true;if(a.length<3){plugin.messages().send(p,"trust-usage");return true;}RadioInstance r=plugin.radios().ownedTrustRadio(p,a[1]).orElse(null);if(r==null){plugin.messages().send(p,"trust-radio-not-found",Map.of("id",a[1]));return true;}if(a[2].equalsIgnoreCase("list")){List<String>names=r.trustedPlayers().stream().map(id->Optional.ofNullable(Bukkit.getOfflinePlayer(id).getName()).orElse(id.toString())).toList();plugin.messages().send(p,"trust-list",Map.of("id",r.shortId(),"players",names.isEmpty()?"None":String.join(", ",names)));return true;}if((a[2].equalsIgnoreCase("add")||a[2].equalsIgnoreCase("remove"))&&a.length>=4){Player target=Bukkit.getPlayerExact(a[3]);if(target==null){plugin.messages().send(p,"player-not-found",Map.of("player",a[3]));return true;}boolean add=a[2].equalsIgnoreCase("add");if(add)r.trustedPlayers().add(target.getUniqueId());else r.trustedPlayers().remove(target.getUniqueId());plugin.radios().requestSave();plugin.messages().send(p,add?"trust-added":"trust-removed",Map.of("id",r.shortId(),"player",target.getName()));return true;}plugin.messages().send(p,"trust-usage");return true;}
    /**
     * Can be run from the console. The amount is clamped to 1..64, so "100" gives 64 and "0" gives
     * 1. A non-numeric amount sends invalid-number but still gives 1, because number returns null
     * and orElse supplies 1. Stacks that do not fit in the inventory are dropped at the player's
     * location. The reply echoes the tier argument as typed.
     */
    private boolean give(CommandSender s,String[] a){if(!s.hasPermission("veltanor.admin.give"))return denied(s);if(a.length<3){s.sendMessage("Usage: /radio give <player> <tier> [amount]");return true;}Player p=Bukkit.getPlayerExact(a[1]);if(p==null){plugin.messages().send(s,"player-not-found",Map.of("player",a[1]));return true;}RadioTier tier=plugin.configs().tier(a[2]).orElse(null);if(tier==null){plugin.messages().send(s,"tier-not-found",Map.of("tier",a[2]));return true;}int amount=a.length>3?Math.max(1,Math.min(64,Optional.ofNullable(number(s,a[3])).orElse(1))):1;var stack=plugin.radios().heads().create(tier);stack.setAmount(amount);var leftovers=p.getInventory().addItem(stack);leftovers.values().forEach(x->p.getWorld().dropItemNaturally(p.getLocation(),x));plugin.messages().send(s,"radio-given",Map.of("amount",String.valueOf(amount),"radio",a[2],"player",p.getName()));return true;}
    /**
     * Any exception from reloadAll is logged at SEVERE and reported as reload-failed, and the
     * command still returns true.
     */
    private boolean reload(CommandSender s){if(!s.hasPermission("veltanor.admin.reload"))return denied(s);plugin.messages().send(s,"reload-started");try{plugin.reloadAll();plugin.messages().send(s,"reload-complete");}catch(Exception e){plugin.getLogger().log(Level.SEVERE,"Reload failed",e);plugin.messages().send(s,"reload-failed");}return true;}
    private boolean zip(CommandSender s){
        if(!s.hasPermission("veltanor.admin.zip"))return denied(s);
        // Gives early feedback before the preflight work runs. The empty Optional check further
        // down covers a build that starts in between.
        if(plugin.packBuildInProgress()){plugin.messages().send(s,"zip-already-running");return true;}

        try{
            // Checks the free track limit before building, so the sender gets the limit message
            // instead of a failed build. An IOException is only logged and the build goes ahead.
            // If the builder raises the limit exception itself, the completion handler catches it
            // through findCause.
            plugin.tracks().validateFreeTrackCount();
        }catch(FreeTrackLimitException exception){
            FreeEdition.sendTrackCountExceeded(s,exception.actual());
            return true;
        }catch(IOException exception){
            plugin.getLogger().log(Level.WARNING,"Could not preflight the Free track limit; the pack builder will retry",exception);
        }

        var futureOptional=plugin.buildPackAsync();
        // buildPackAsync returns an empty Optional when it refuses to start, and that case is
        // reported the same way as a build already in progress.
        if(futureOptional.isEmpty()){plugin.messages().send(s,"zip-already-running");return true;}
        var future=futureOptional.get();
        long startedAt=System.currentTimeMillis();
        // Reads the interval in seconds from config, defaulting to 15 and clamped to 1..3600. It
        // is converted at 20 ticks per second, so 15 seconds becomes 300 ticks for both the first
        // delay and the period.
        long intervalSeconds=Math.max(1,Math.min(3600,plugin.getConfig().getLong("resource-pack.build-progress-notification-interval-seconds",15L)));
        long intervalTicks=intervalSeconds*20L;
        plugin.messages().send(s,"zip-started");
        // Runs on the main thread. It skips the message if the future has already finished, and it
        // keeps repeating until the completion callback cancels it.
        var progressTask=Bukkit.getScheduler().runTaskTimer(plugin,()->{
            if(!future.isDone()){
                plugin.messages().send(s,"zip-still-running",Map.of("elapsed",TimeFormat.duration(System.currentTimeMillis()-startedAt)));
            }
        },intervalTicks,intervalTicks);
        // whenComplete may run on the builder's thread, so runTask moves the handling back to the
        // main thread before messages are sent. The timer is cancelled first, so no progress
        // message follows the result.
        future.whenComplete((pack,throwable)->Bukkit.getScheduler().runTask(plugin,()->{
            progressTask.cancel();
            if(throwable!=null){
                // The limit exception may arrive wrapped in other exceptions, so the whole cause
                // chain is searched rather than only the top throwable.
                FreeTrackLimitException limit=findCause(throwable,FreeTrackLimitException.class);
                if(limit!=null){FreeEdition.sendTrackCountExceeded(s,limit.actual());return;}
                plugin.getLogger().log(Level.SEVERE,"Pack build failed",throwable);
                plugin.messages().send(s,"zip-failed",Map.of("reason",rootMessage(throwable)));
                // The audio-tools hint is sent only when the root message mentions ffmpeg or
                // ffprobe, in any case.
                String lower=rootMessage(throwable).toLowerCase(Locale.ROOT);
                if(lower.contains("ffmpeg")||lower.contains("ffprobe"))plugin.messages().send(s,"audio-tools-manual");
            }else{
                // On success the reply reports the pack file path and its SHA-1 hex. The
                // skipped-too-long list comes from the tracks' last build report.
                plugin.messages().send(s,"zip-complete",Map.of("file",pack.file().toString(),"hash",pack.sha1Hex()));
                FreeEdition.sendTracksTooLong(s,plugin.tracks().lastBuildReport().skippedTooLong());
            }
        }));
        return true;
    }

    /**
     * "all" is matched before any player lookup, so that word always means every online player
     * rather than a player with that name. Otherwise the name must match an online player exactly.
     */
    private boolean force(CommandSender s,String[] a){if(!s.hasPermission("veltanor.admin.force"))return denied(s);if(a.length<2){s.sendMessage("Usage: /radio force <all|player>");return true;}if(a[1].equalsIgnoreCase("all")){
            Bukkit.getOnlinePlayers().forEach(plugin.resourcePacks()::send);
            plugin.messages().send(s,"force-sent",Map.of("target","all online players"));
        }else{
            Player t=Bukkit.getPlayerExact(a[1]);
            if(t==null){plugin.messages().send(s,"player-not-found",Map.of("player",a[1]));return true;}
            plugin.resourcePacks().send(t);
            plugin.messages().send(s,"force-sent",Map.of("target",t.getName()));
        }return true;}
    /**
     * The list shows each configured tier's id and display name. "create" always sends the locked
     * notice, and any other word sends the usage line.
     */
    private boolean tier(CommandSender s,String[] a){if(!s.hasPermission("veltanor.admin.tier"))return denied(s);if(a.length<2||a[1].equalsIgnoreCase("list")){s.sendMessage(plugin.messages().component("tier-list-header"));plugin.configs().tiers().forEach(t->s.sendMessage(plugin.messages().component("tier-list-entry",Map.of("tier",t.id(),"name",t.displayName()))));return true;}if(a[1].equalsIgnoreCase("create")){FreeEdition.sendTierCreationLocked(s);return true;}s.sendMessage("Usage: /radio tier <list|create <id>>");return true;}
    /**
     * canControl is required even to view the queue. The list joins track ids with arrows.
     * Clearing reuses the queue-empty message. Add resolves the id through tracks().track, appends
     * it at the end, and then requests a save.
     */
    private boolean queue(CommandSender s,String[] a){Player p=player(s);if(p==null)return true;RadioInstance r=plugin.radios().nearest(p).orElse(null);if(r==null){plugin.messages().send(p,"radio-not-found");return true;}if(!plugin.radios().canControl(p,r))return denied(s);if(a.length<2||a[1].equalsIgnoreCase("list")){if(r.queue().isEmpty())plugin.messages().send(p,"queue-empty");else p.sendMessage(String.join(" → ",r.queue()));return true;}if(a[1].equalsIgnoreCase("clear")){r.queue().clear();plugin.radios().requestSave();plugin.messages().send(p,"queue-empty");return true;}if(a[1].equalsIgnoreCase("add")&&a.length>2){Track t=plugin.tracks().track(a[2]).orElse(null);if(t==null){plugin.messages().send(p,"track-not-found",Map.of("track",a[2]));return true;}r.queue().addLast(t.id());plugin.radios().requestSave();plugin.messages().send(p,"queue-added",Map.of("track",t.displayName()));return true;}p.sendMessage("Usage: /radio queue <list|add <track>|clear>");return true;}
    private boolean diagnose(CommandSender s){if(!s.hasPermission("veltanor.admin.diagnose"))return denied(s);s.sendMessage(plugin.messages().component("diagnose-header"));plugin.diagnostics().forEach((k,v)->s.sendMessage(plugin.messages().component("diagnose-line",Map.of("label",k,"value",v))));return true;}
    /**
     * Sends players-only and returns null for non-players. Callers treat null as already handled
     * and return true.
     */
    private Player player(CommandSender s){if(s instanceof Player p)return p;plugin.messages().send(s,"players-only");return null;}
    /**
     * Returns null after sending invalid-number, so callers can tell a parse failure from a parsed
     * number.
     */
    private Integer number(CommandSender s,String value){try{return Integer.parseInt(value);}catch(NumberFormatException ignored){plugin.messages().send(s,"invalid-number",Map.of("value",value));return null;}}
    /**
     * Always returns true, so handlers can end with return denied(s).
     */
    private boolean denied(CommandSender s){plugin.messages().send(s,"no-permission");return true;}
    /**
     * Walks the chain from the throwable itself through getCause and returns the first instance of
     * the type, or null if no link matches.
     */
    private static <T extends Throwable> T findCause(Throwable throwable, Class<T> type){
        for(Throwable current=throwable;current!=null;current=current.getCause()){
            if(type.isInstance(current))return type.cast(current);
        }
        return null;
    }

    /**
     * Follows getCause to the deepest throwable. If that root has no message, its simple class
     * name is used instead, so a message-less NullPointerException yields "NullPointerException".
     */
    private static String rootMessage(Throwable throwable){
        Throwable root=throwable;
        while(root.getCause()!=null)root=root.getCause();
        return root.getMessage()==null?root.getClass().getSimpleName():root.getMessage();
    }

    @Nullable @Override public List<String> onTabComplete(@NotNull CommandSender s,@NotNull Command c,@NotNull String label,@NotNull String[] a){
        // The first word suggests every subcommand, including both mute aliases.
        if(a.length==1)return match(a[0],List.of("help","mute","streamermode","volume","info","status","mod","track","trust","queue","give","reload","zip","force","tier","diagnose"));
        // Trust suggests the caller's own radio ids, and nothing for the console. Give and force
        // suggest online player names, and force adds "all" as well.
        if(a.length==2)return switch(a[0].toLowerCase(Locale.ROOT)){case"mute","streamermode"->match(a[1],List.of("on","off"));case"track"->match(a[1],List.of("list","play"));case"trust"->s instanceof Player p?match(a[1],plugin.radios().ownedTrustRadioIds(p)):List.of();case"give","force"->match(a[1],playerNames(a[0].equalsIgnoreCase("force")));case"tier"->match(a[1],List.of("list","create"));case"queue"->match(a[1],List.of("list","add","clear"));default->List.of();};
        if(a.length==3&&a[0].equalsIgnoreCase("give"))return match(a[2],plugin.configs().tierIds());
        if(a.length==3&&a[0].equalsIgnoreCase("queue")&&a[1].equalsIgnoreCase("add"))return match(a[2],plugin.tracks().ids());
        if(a.length==3&&a[0].equalsIgnoreCase("track")&&a[1].equalsIgnoreCase("play"))return match(a[2],plugin.tracks().ids());
        // Page numbers use the same (count+11)/12 formula and tier filter as the track list, so
        // the suggestions match the pages that actually exist. With no nearby radio, no resolvable
        // tier, or a console sender, nothing is suggested.
        if(a.length==3&&a[0].equalsIgnoreCase("track")&&a[1].equalsIgnoreCase("list")&&s instanceof Player player){RadioInstance radio=plugin.radios().nearest(player).orElse(null);RadioTier tier=radio==null?null:plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null)return List.of();long tracks=plugin.tracks().tracks().stream().filter(x->tier.permitsTrack(x.id())).count();int pages=Math.max(1,(int)((tracks+11)/12));List<String> numbers=new ArrayList<>();for(int i=1;i<=pages;i++)numbers.add(String.valueOf(i));return match(a[2],numbers);}
        if(a.length==3&&a[0].equalsIgnoreCase("trust"))return match(a[2],List.of("list","add","remove"));
        // The fourth trust argument suggests online player names, since add and remove resolve
        // only online players.
        if(a.length==4&&a[0].equalsIgnoreCase("trust")&&(a[2].equalsIgnoreCase("add")||a[2].equalsIgnoreCase("remove")))return match(a[3],playerNames(false));
        return List.of();
    }
    /**
     * "all" is added before the player names only when requested, and the names come from the
     * players online at that moment.
     */
    private Collection<String> playerNames(boolean all){ArrayList<String>n=new ArrayList<>();if(all)n.add("all");Bukkit.getOnlinePlayers().forEach(p->n.add(p.getName()));return n;}
    /**
     * Matching is a case-insensitive prefix test, so an empty argument matches everything. The
     * results are then sorted in natural String order.
     */
    private List<String> match(String current,Collection<String> values){String c=current.toLowerCase(Locale.ROOT);return values.stream().filter(v->v.toLowerCase(Locale.ROOT).startsWith(c)).sorted().toList();}
}
