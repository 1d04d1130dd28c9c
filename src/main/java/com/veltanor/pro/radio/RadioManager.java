/*
 * Keeps every placed radio head block in memory, indexed both by radio id and by block position,
 * and plays its tracks to nearby players. Bukkit events create radios, open their menus and remove
 * them, and they also shield radios from pistons, explosions and entity block changes. Three
 * repeating tasks scan listeners, refresh holograms and spawn note particles. Modded clients get
 * play, seek, volume and range updates through the client-mod bridge. Vanilla clients hear plain
 * sound events and are marked desynchronized when they join partway through a track. State changes
 * request a save of the whole radio collection, while player-wide private volumes are saved
 * separately.
 */
package com.veltanor.pro.radio;

import com.veltanor.pro.VeltaNorPlugin;
import com.veltanor.pro.audio.TrackRegistry;
import com.veltanor.pro.command.RadioCommand;
import com.veltanor.pro.hook.RegionGuard;
import com.veltanor.pro.model.ControlAccess;
import com.veltanor.pro.model.RadioInstance;
import com.veltanor.pro.model.RadioTier;
import com.veltanor.pro.model.Track;
import com.veltanor.pro.model.VanillaJoinBehavior;
import com.veltanor.pro.network.ClientModBridge;
import com.veltanor.pro.resourcepack.ResourcePackBuilder;
import com.veltanor.pro.util.TimeFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class RadioManager implements Listener {
    /**
     * Thirty-two characters, with I, O, 0 and 1 left out, so a five-character id has 32^5 =
     * 33,554,432 possible values.
     */
    private static final String SHORT_ID_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Equality uses the world UUID plus integer coordinates, so a BlockKey built from any Block at
     * the same position finds the same entry in byBlock.
     */
    private record BlockKey(UUID world,int x,int y,int z) {}
    private final VeltaNorPlugin plugin; private final TrackRegistry tracks; private final ClientModBridge clientMod; private final RegionGuard worldGuard; private final RadioPersistence persistence;
    private final PlayerVolumePersistence playerVolumePersistence;
    /**
     * radios is a LinkedHashMap, so ticks and saves walk radios in registration order. byBlock
     * maps positions back to radio ids; register and remove must keep the two maps in step.
     */
    private final RadioHeadFactory heads; private final HologramService holograms; private final Map<UUID,RadioInstance> radios=new LinkedHashMap<>(); private final Map<BlockKey,UUID> byBlock=new HashMap<>();
        /**
         * actionBarViewers holds only players who were last sent a non-empty action bar.
         * playerVolumes is keyed by player alone and is shared by every radio.
         */
        private final Set<UUID> mutedPlayers=new HashSet<>(); private final Set<UUID> actionBarViewers=new HashSet<>(); private final Map<UUID,Integer> playerVolumes=new HashMap<>(); private BukkitTask listenerTask; private BukkitTask hologramTask; private BukkitTask particleTask; private long lastHologramCleanupMillis;
        /**
         * These hold the next allowed emission time in epoch millis for each radio. A missing
         * entry reads as 0, so a radio's first particle fires right away.
         */
        private final Map<UUID,Long> nextNoteParticleAt=new HashMap<>(); private final Map<UUID,Long> nextAmbientParticleAt=new HashMap<>();
    /**
     * Only builds the helpers. No radios are loaded and no tasks are scheduled until start runs.
     */
    public RadioManager(VeltaNorPlugin plugin,TrackRegistry tracks,ClientModBridge clientMod,RegionGuard worldGuard){this.plugin=plugin;this.tracks=tracks;this.clientMod=clientMod;this.worldGuard=worldGuard;this.persistence=new RadioPersistence(plugin);this.playerVolumePersistence=new PlayerVolumePersistence(plugin);this.heads=new RadioHeadFactory(plugin);this.holograms=new HologramService(plugin);} 
    // Per-radio private volumes from older saves are moved into the player-wide volume map.
    public void start(){radios.clear();byBlock.clear();playerVolumes.clear();playerVolumes.putAll(playerVolumePersistence.load());boolean migratedVolumes=false;for(RadioInstance radio:persistence.load()){for(Map.Entry<UUID,Integer>entry:radio.privateVolumes().entrySet()){playerVolumes.putIfAbsent(entry.getKey(),entry.getValue());migratedVolumes=true;}radio.privateVolumes().clear();register(radio);}if(migratedVolumes){playerVolumePersistence.saveNow(playerVolumes);persistence.saveNow(radios.values());}restartTasks();}
    /**
     * Existing timers are cancelled first, so calling this again replaces the tasks instead of
     * stacking them. The scan interval is clamped to at least 2 ticks (default 10) and the
     * hologram interval to at least 5 (default 20); a configured 1 becomes 2 and 5 respectively.
     * Particles always run every 2 ticks.
     */
    public void restartTasks(){if(listenerTask!=null)listenerTask.cancel();if(hologramTask!=null)hologramTask.cancel();if(particleTask!=null)particleTask.cancel();long scan=Math.max(2L,plugin.getConfig().getLong("listener-scan-interval-ticks",10));long hologram=Math.max(5L,plugin.getConfig().getLong("hologram-update-interval-ticks",20));listenerTask=plugin.getServer().getScheduler().runTaskTimer(plugin,this::tickListeners,scan,scan);hologramTask=plugin.getServer().getScheduler().runTaskTimer(plugin,this::tickHolograms,hologram,hologram);particleTask=plugin.getServer().getScheduler().runTaskTimer(plugin,this::tickParticles,2L,2L);} 
    /**
     * Cancels the timers, silences every radio's current listeners and removes all holograms. It
     * then saves radios and volumes with saveNow instead of the deferred requestSave.
     */
    public void stop(){if(listenerTask!=null)listenerTask.cancel();if(hologramTask!=null)hologramTask.cancel();if(particleTask!=null)particleTask.cancel();for(RadioInstance radio:radios.values())stopForListeners(radio);holograms.removeAll(radios.values());persistence.saveNow(radios.values());playerVolumePersistence.saveNow(playerVolumes);}
    /**
     * Short ids exist only for non-admin tiers using TRUSTED_PLAYERS. Such a radio gets a new id
     * when its id is not exactly five characters or matches, ignoring case, an already registered
     * radio; every other radio gets "". The sound channel is reassigned when it lies outside [0,
     * RADIO_SOUND_CHANNELS) or another radio already uses it. For example, a second loaded radio
     * on channel 2 takes the lowest free channel. Because the checks run before put, a radio is
     * compared only with radios registered earlier.
     */
    private void register(RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);boolean usesTrust=tier!=null&&!tier.adminRadio()&&tier.controlAccess()==ControlAccess.TRUSTED_PLAYERS;if(usesTrust){if(radio.shortId().length()!=5||radios.values().stream().anyMatch(existing->existing.shortId().equalsIgnoreCase(radio.shortId())))radio.shortId(newShortId());}else{radio.shortId("");}if(radio.soundChannel()<0||radio.soundChannel()>=ResourcePackBuilder.RADIO_SOUND_CHANNELS||radios.values().stream().anyMatch(existing->existing.soundChannel()==radio.soundChannel()))radio.soundChannel(availableSoundChannel(radio.id()));radios.put(radio.id(),radio);byBlock.put(new BlockKey(radio.worldId(),radio.x(),radio.y(),radio.z()),radio.id());}
    /**
     * Ignores items that heads.tier does not recognise. Checks run in order: place permission,
     * disabled world, then region rule. The playlist starts as every registered track the tier
     * permits, at index 0, and playback begins only if the tier enables it on place and a track
     * exists. The radio id is also written into the skull's data container so at() can still find
     * it by reading the block. update(true,false) forces the write without physics.
     */
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true)public void onPlace(BlockPlaceEvent event){String tierId=heads.tier(event.getItemInHand());if(tierId==null)return;RadioTier tier=plugin.configs().tier(tierId).orElse(null);if(tier==null||!event.getPlayer().hasPermission(tier.placePermission())){event.setCancelled(true);plugin.messages().send(event.getPlayer(),"no-permission");return;}if(disabledWorld(event.getBlock().getWorld().getName())){event.setCancelled(true);plugin.messages().send(event.getPlayer(),"disabled-world");return;}if(!worldGuard.canPlace(event.getPlayer(),event.getBlock().getLocation())){event.setCancelled(true);plugin.messages().send(event.getPlayer(),"worldguard-denied");return;}Block block=event.getBlockPlaced();RadioInstance radio=new RadioInstance(UUID.randomUUID(),event.getPlayer().getUniqueId(),tier.id(),block.getWorld().getUID(),block.getWorld().getName(),block.getX(),block.getY(),block.getZ(),tier.defaultVolume());radio.playlist().addAll(tracks.ids().stream().filter(tier::permitsTrack).toList());if(!radio.playlist().isEmpty()){radio.playlistIndex(0);radio.currentTrackId(radio.playlist().getFirst());}radio.playing(tier.enabledOnPlace()&&radio.currentTrackId()!=null);radio.startedAtMillis(System.currentTimeMillis());register(radio);BlockState state=block.getState();if(state instanceof Skull skull){skull.getPersistentDataContainer().set(heads.blockRadioKey(),PersistentDataType.STRING,radio.id().toString());skull.update(true,false);}persistence.requestSave(radios.values());plugin.messages().send(event.getPlayer(),"radio-placed",Map.of("radio",plainTierName(tier)));}
        /**
         * When the broken block is not itself a radio, it may be the support of one or more
         * radios. The player must be allowed to break every one of them, or the whole break is
         * cancelled. Supported radios are then removed directly: a head item is dropped outside
         * creative, and each block is set to AIR without physics. When the broken block is a
         * radio, vanilla drops are turned off and the tier's head item is dropped instead. In both
         * branches the admin permission skips both the owner rule and the region check.
         */
        @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true)public void onBreak(BlockBreakEvent event){RadioInstance radio=at(event.getBlock()).orElse(null);if(radio==null){Set<RadioInstance> supportedRadios=radiosAffectedBy(Set.of(event.getBlock()));if(supportedRadios.isEmpty())return;Player player=event.getPlayer();boolean adminBypass=player.hasPermission("veltanor.admin.break");boolean mayBreakAll=supportedRadios.stream().allMatch(value->{RadioTier supportedTier=plugin.configs().tier(value.tierId()).orElse(null);return supportedTier!=null&&(adminBypass||!supportedTier.breakOwnerOnly()||value.owner().equals(player.getUniqueId()));});if(!mayBreakAll){event.setCancelled(true);plugin.messages().send(player,"radio-control-denied");return;}if(!adminBypass&&!worldGuard.canBreak(player,event.getBlock().getLocation())){event.setCancelled(true);plugin.messages().send(player,"worldguard-denied");return;}for(RadioInstance supportedRadio:supportedRadios){RadioTier supportedTier=plugin.configs().tier(supportedRadio.tierId()).orElse(null);Location location=supportedRadio.location();if(supportedTier==null||location==null)continue;if(player.getGameMode()!=GameMode.CREATIVE)location.getWorld().dropItemNaturally(location,heads.create(supportedTier));location.getBlock().setType(Material.AIR,false);remove(supportedRadio);plugin.messages().send(player,"radio-removed",Map.of("radio",plainTierName(supportedTier)));}return;}RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null)return;Player player=event.getPlayer();boolean adminBypass=player.hasPermission("veltanor.admin.break");boolean permitted=adminBypass||!tier.breakOwnerOnly()||radio.owner().equals(player.getUniqueId());if(!permitted){event.setCancelled(true);plugin.messages().send(player,"radio-control-denied");return;}if(!adminBypass&&!worldGuard.canBreak(player,event.getBlock().getLocation())){event.setCancelled(true);plugin.messages().send(player,"worldguard-denied");return;}event.setDropItems(false);if(player.getGameMode()!=GameMode.CREATIVE)event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation(),heads.create(tier));remove(radio);plugin.messages().send(player,"radio-removed",Map.of("radio",plainTierName(tier)));}
    /**
     * Only main-hand right-clicks on a registered radio count. The event is cancelled before the
     * access check, so the vanilla interaction never happens even when the menu is denied. The
     * piston handler below passes every block the piston moves.
     */
    @EventHandler(priority=EventPriority.HIGH,ignoreCancelled=true)public void onInteract(PlayerInteractEvent event){if(event.getHand()!=EquipmentSlot.HAND||event.getAction()!=Action.RIGHT_CLICK_BLOCK||event.getClickedBlock()==null)return;RadioInstance radio=at(event.getClickedBlock()).orElse(null);if(radio==null)return;event.setCancelled(true);if(!canUse(event.getPlayer(),radio)){plugin.messages().send(event.getPlayer(),"worldguard-denied");return;}plugin.menu().open(event.getPlayer(),radio);}    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)public void onPistonExtend(BlockPistonExtendEvent event){handlePiston(event.getBlocks(),event);}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)public void onPistonRetract(BlockPistonRetractEvent event){handlePiston(event.getBlocks(),event);}
    /**
     * Explosions are handled by editing the block list rather than cancelling, so the rest of the
     * blast still happens.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)public void onBlockExplosion(BlockExplodeEvent event){handleExplosion(event.blockList());}
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)public void onEntityExplosion(EntityExplodeEvent event){handleExplosion(event.blockList());}
    /**
     * If any affected radio's tier protects it, or its tier is unknown, the whole change is
     * cancelled. Otherwise the affected radios leave the registry while the block change goes
     * ahead.
     */
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)public void onEntityChangeBlock(EntityChangeBlockEvent event){Set<RadioInstance> affected=radiosAffectedBy(Set.of(event.getBlock()));if(affected.isEmpty())return;if(affected.stream().anyMatch(radio->tier(radio).map(value->value.griefPrevention().protectFromEntityBlockChanges()).orElse(true))){event.setCancelled(true);return;}affected.forEach(this::remove);}
        /**
         * Drops the player from every radio's listener and desynchronized sets. When a radio has
         * no desynchronized listener left, its sync time resets to 0, which vanillaSyncStatus
         * reports as synchronized.
         */
        @EventHandler public void onQuit(PlayerQuitEvent event){clientMod.forget(event.getPlayer());mutedPlayers.remove(event.getPlayer().getUniqueId());for(RadioInstance radio:radios.values()){radio.listeners().remove(event.getPlayer().getUniqueId());radio.desynchronizedListeners().remove(event.getPlayer().getUniqueId());if(radio.desynchronizedListeners().isEmpty())radio.nextVanillaSyncAtMillis(0L);}actionBarViewers.remove(event.getPlayer().getUniqueId());}
        /**
         * Iterates a snapshot of the radios. Nearby means not muted, in range of the effective
         * distance, and either modded or with the resource pack ready. With nobody nearby and
         * pauseWhenEmpty set, a playing radio saves its position and pauses; it resumes once
         * someone returns. A track ends when durationMillis is positive and the position reaches
         * it. Entrants at 1000 ms or less always start at 0. Later, modded players join at the
         * current position, and vanilla players hear the track from 0 (PLAY_FROM_START) or wait
         * silently, and are marked desynchronized either way. Under RESTART_TRACK, any vanilla
         * entrant past 1 s restarts the track for everyone.
         */
        private void tickListeners(){long now=System.currentTimeMillis();for(RadioInstance radio:new ArrayList<>(radios.values())){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);Location location=radio.soundLocation();if(tier==null||location==null||disabledWorld(location.getWorld().getName()))continue;HashSet<UUID> nearby=new HashSet<>();double range=radio.effectiveDistance(tier.maxDistance());double squared=range*range;for(Player player:location.getWorld().getPlayers()){if(mutedPlayers.contains(player.getUniqueId()))continue;if(player.getLocation().distanceSquared(location)<=squared&&(clientMod.isModded(player)||plugin.resourcePacks().isReady(player)))nearby.add(player.getUniqueId());}if(nearby.isEmpty()&&tier.pauseWhenEmpty()&&radio.playing()){radio.pausedPositionMillis(radio.positionMillis(now));stopForListeners(radio);radio.playing(false);radio.pausedByEmpty(true);persistence.requestSave(radios.values());continue;}if(!nearby.isEmpty()&&radio.pausedByEmpty()&&radio.currentTrackId()!=null){radio.pausedByEmpty(false);radio.playing(true);radio.startedAtMillis(now);}if(radio.playing()){Track current=tracks.track(radio.currentTrackId()).orElse(null);if(current==null){next(radio,false);continue;}if(current.durationMillis()>0&&radio.positionMillis(now)>=current.durationMillis()){next(radio,false);current=tracks.track(radio.currentTrackId()).orElse(null);if(current==null)continue;}Set<UUID> entering=difference(nearby,radio.listeners());long position=radio.positionMillis(now);boolean restartForVanilla=position>1000L&&tier.vanillaJoinBehavior()==VanillaJoinBehavior.RESTART_TRACK&&entering.stream().map(plugin.getServer()::getPlayer).anyMatch(player->player!=null&&!clientMod.isModded(player));if(restartForVanilla){restartCurrentTrackForListeners(radio,tier,current,nearby,now,entering);sendActionBars(radio,tier,nearby,now);continue;}for(UUID enteringId:entering){Player player=plugin.getServer().getPlayer(enteringId);if(player==null)continue;boolean modded=clientMod.isModded(player);if(modded)playFor(player,radio,tier,current,position);else if(position<=1000L)playFor(player,radio,tier,current,0L);else if(tier.vanillaJoinBehavior()==VanillaJoinBehavior.PLAY_FROM_START){playFor(player,radio,tier,current,0L);markVanillaEntryDesynchronized(player,radio,current,now,position,false);}else markVanillaEntryDesynchronized(player,radio,current,now,position,true);}}for(UUID leaving:difference(radio.listeners(),nearby)){Player player=plugin.getServer().getPlayer(leaving);if(player!=null){stopFor(player,radio);clearActionBar(player);}radio.desynchronizedListeners().remove(leaving);}if(radio.desynchronizedListeners().isEmpty())radio.nextVanillaSyncAtMillis(0L);radio.listeners().clear();radio.listeners().addAll(nearby);sendActionBars(radio,tier,nearby,now);}}
    /**
     * Returns first minus second as a new set and leaves both inputs unchanged.
     */
    private Set<UUID> difference(Set<UUID> first,Set<UUID> second){HashSet<UUID> result=new HashSet<>(first);result.removeAll(second);return result;}
    /**
     * Effective gain is radio volume times private volume, each divided by 100. For example, 80
     * and 50 give 0.8 × 0.5 = 0.4. Vanilla playSound takes no start offset, so position reaches
     * only modded clients. Proximity tiers sound at the radio, other tiers at the player's
     * position. Vanilla gain is floored at 0.001.
     */
    private void playFor(Player player,RadioInstance radio,RadioTier tier,Track track,long position){float global=radio.volume()/100F;float individual=privateVolume(player.getUniqueId(),tier)/100F;if(clientMod.isModded(player))clientMod.play(player,radio,tier,track,position,global,individual);else{Location source=tier.proximity()?radio.soundLocation():player.getLocation();player.playSound(source,soundEvent(radio,track.id()),SoundCategory.RECORDS,Math.max(0.001F,global*individual),1F);}}
        /**
         * For every playing radio the player already listens to, it stops both the vanilla sound
         * and any mod stream, then restarts through the mod at the live position. This puts the
         * player back in sync, so they leave the desynchronized set.
         */
        public void onClientModDetected(Player player){long now=System.currentTimeMillis();for(RadioInstance radio:radios.values()){if(!radio.listeners().contains(player.getUniqueId()))continue;RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);Track current=tracks.track(radio.currentTrackId()).orElse(null);if(tier==null||current==null||!radio.playing())continue;player.stopSound(soundEvent(radio,current.id()),SoundCategory.RECORDS);clientMod.stop(player,radio.id());clientMod.play(player,radio,tier,current,radio.positionMillis(now),radio.volume()/100F,privateVolume(player.getUniqueId(),tier)/100F);radio.desynchronizedListeners().remove(player.getUniqueId());if(radio.desynchronizedListeners().isEmpty())radio.nextVanillaSyncAtMillis(0L);}}
    /**
     * The vanilla stop uses the radio's channel-specific event name, so it silences only this
     * radio's copy of the track.
     */
    private void stopFor(Player player,RadioInstance radio){if(radio.currentTrackId()!=null)player.stopSound(soundEvent(radio,radio.currentTrackId()),SoundCategory.RECORDS);if(clientMod.isModded(player))clientMod.stop(player,radio.id());}
        /**
         * Clearing listeners makes the next tickListeners scan treat every nearby player as
         * entering. play() relies on this to start audio again.
         */
        private void stopForListeners(RadioInstance radio){for(UUID listener:new HashSet<>(radio.listeners())){Player player=plugin.getServer().getPlayer(listener);if(player!=null){stopFor(player,radio);clearActionBar(player);}}radio.listeners().clear();radio.desynchronizedListeners().clear();radio.nextVanillaSyncAtMillis(0L);}
    /**
     * Returns false when no track can be chosen. Desynchronized players are told about the sync
     * before stopForListeners clears that set. Audio restarts on the next scan.
     */
    public boolean play(RadioInstance radio){if(radio.currentTrackId()==null)selectFirst(radio);if(radio.currentTrackId()==null)return false;notifySynchronizationNow(radio);stopForListeners(radio);radio.playing(true);radio.pausedByEmpty(false);radio.startedAtMillis(System.currentTimeMillis());persistence.requestSave(radios.values());return true;}
    /**
     * Unlike pause, this resets pausedPositionMillis to 0.
     */
    public void stop(RadioInstance radio){notifySynchronizationNow(radio);stopForListeners(radio);radio.playing(false);radio.pausedByEmpty(false);radio.pausedPositionMillis(0L);persistence.requestSave(radios.values());}
        /**
         * Works only when the tier allows pausing, the actor has the client mod and the radio is
         * playing. The position is captured before the listeners are silenced.
         */
        public boolean pause(Player actor,RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null||!tier.allowPause()||!clientMod.isModded(actor)||!radio.playing())return false;radio.pausedPositionMillis(radio.positionMillis(System.currentTimeMillis()));notifySynchronizationNow(radio);stopForListeners(radio);radio.playing(false);radio.pausedByEmpty(false);persistence.requestSave(radios.values());return true;}
    /**
     * Automatic advances pass manual=false and skip the allowSkip check. The next track comes from
     * the queue head first, then the current track when looping, else the playlist step +1, or a
     * random track under shuffle. The queue entry is consumed even if changeTrack then returns
     * false.
     */
    public boolean next(RadioInstance radio,boolean manual){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null||(manual&&!tier.allowSkip()))return false;String next=radio.queue().pollFirst();if(next==null)next=radio.loop()&&radio.currentTrackId()!=null?radio.currentTrackId():choosePlaylistTrack(radio,1);return changeTrack(radio,next);} 
    public boolean previous(RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);return tier!=null&&tier.allowPrevious()&&changeTrack(radio,choosePlaylistTrack(radio,-1));} 
    /**
     * The track must be permitted by the tier and registered. A track missing from the playlist is
     * appended, and playback moves to it.
     */
    public boolean select(RadioInstance radio,String trackId){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null||!tier.permitsTrack(trackId)||tracks.track(trackId).isEmpty())return false;int index=radio.playlist().indexOf(trackId);if(index<0){radio.playlist().add(trackId);index=radio.playlist().size()-1;}radio.playlistIndex(index);return changeTrack(radio,trackId);} 
    /**
     * Loop and shuffle exclude each other: enabling one turns the other off, while disabling one
     * leaves the other untouched.
     */
    public void setLoop(RadioInstance radio,boolean enabled){radio.loop(enabled);if(enabled)radio.shuffle(false);persistence.requestSave(radios.values());}
    public void setShuffle(RadioInstance radio,boolean enabled){radio.shuffle(enabled);if(enabled)radio.loop(false);persistence.requestSave(radios.values());}
    /**
     * Listeners are snapshotted and stopped before currentTrackId changes, because stopFor builds
     * the sound name from the current id; reversing the order would leave the old track audible.
     * The same players then hear the new track from 0 straight away instead of waiting for the
     * next scan. Since everyone restarts together, the desynchronized state is cleared.
     */
    private boolean changeTrack(RadioInstance radio,String next){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);Track nextTrack=next==null?null:tracks.track(next).orElse(null);if(tier==null||nextTrack==null)return false;Set<UUID> currentListeners=new HashSet<>(radio.listeners());notifySynchronizationNow(radio);for(UUID listener:currentListeners){Player player=plugin.getServer().getPlayer(listener);if(player!=null)stopFor(player,radio);}int nextIndex=radio.playlist().indexOf(next);if(nextIndex<0){radio.playlist().add(next);nextIndex=radio.playlist().size()-1;}radio.playlistIndex(nextIndex);radio.currentTrackId(next);radio.playing(true);radio.pausedByEmpty(false);radio.pausedPositionMillis(0L);radio.startedAtMillis(System.currentTimeMillis());radio.desynchronizedListeners().clear();radio.nextVanillaSyncAtMillis(0L);for(UUID listener:currentListeners){Player player=plugin.getServer().getPlayer(listener);if(player!=null)playFor(player,radio,tier,nextTrack,0L);}persistence.requestSave(radios.values());return true;}
    /**
     * floorMod wraps both directions. For example, with 4 tracks, index 3 with +1 gives 0, and
     * index 0 with -1 gives 3. Under shuffle with more than one track, it redraws until the index
     * differs from the current one. playlistIndex is written even if the caller's change later
     * fails.
     */
    private String choosePlaylistTrack(RadioInstance radio,int direction){if(radio.playlist().isEmpty())selectFirst(radio);if(radio.playlist().isEmpty())return null;int currentIndex=radio.resolvedPlaylistIndex();int index;if(radio.shuffle()&&radio.playlist().size()>1){do{index=ThreadLocalRandom.current().nextInt(radio.playlist().size());}while(index==currentIndex);}else index=Math.floorMod(currentIndex+direction,radio.playlist().size());radio.playlistIndex(index);return radio.playlist().get(index);}
    /**
     * Fills an empty playlist from the tier-permitted tracks. Whenever the list is non-empty, it
     * then points at index 0, even if the list was already filled.
     */
    private void selectFirst(RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null)return;if(radio.playlist().isEmpty())radio.playlist().addAll(tracks.ids().stream().filter(tier::permitsTrack).toList());if(!radio.playlist().isEmpty()){radio.playlistIndex(0);radio.currentTrackId(radio.playlist().getFirst());}} 
    /**
     * Clamps with the given radio's tier, then stores the value player-wide; orElseThrow throws
     * NoSuchElementException for an unknown tier. Modded players get a live update on every radio
     * they hear, each clamped again by that radio's tier. For example, a request of 200 with a
     * maximum of 150 stores 150, and a radio whose tier maximum is 100 sends 1.0. Vanilla players
     * get the new value at the next playFor.
     */
    public void setPrivateVolume(Player player,RadioInstance radio,int requested){RadioTier tier=plugin.configs().tier(radio.tierId()).orElseThrow();int value=Math.max(tier.minimumPrivateVolume(),Math.min(tier.maximumPrivateVolume(),requested));playerVolumes.put(player.getUniqueId(),value);if(clientMod.isModded(player))for(RadioInstance activeRadio:radios.values()){if(!activeRadio.listeners().contains(player.getUniqueId()))continue;RadioTier activeTier=plugin.configs().tier(activeRadio.tierId()).orElse(null);if(activeTier==null)continue;clientMod.volume(player,activeRadio.id(),activeRadio.volume()/100F,privateVolume(player.getUniqueId(),activeTier)/100F);}playerVolumePersistence.requestSave(playerVolumes);}
    /**
     * Unset players fall back to the tier's initialPrivateVolume, and the result is always clamped
     * to the tier's range.
     */
    public int privateVolume(UUID player,RadioTier tier){int value=playerVolumes.getOrDefault(player,tier.initialPrivateVolume());return Math.max(tier.minimumPrivateVolume(),Math.min(tier.maximumPrivateVolume(),value));}
    /**
     * Only modded listeners hear the change at once. Vanilla players pick up the new gain at their
     * next playFor.
     */
    public void setGlobalVolume(RadioInstance radio,int requested){RadioTier tier=plugin.configs().tier(radio.tierId()).orElseThrow();radio.volume(Math.max(tier.minimumVolume(),Math.min(tier.maximumVolume(),requested)));for(UUID listener:radio.listeners()){Player player=plugin.getServer().getPlayer(listener);if(player!=null&&clientMod.isModded(player))clientMod.volume(player,radio.id(),radio.volume()/100F,privateVolume(listener,tier)/100F);}persistence.requestSave(radios.values());}
    /**
     * The distance is clamped between minimumDistance and maxDistance. Modded listeners get the
     * range at once. For everyone, the hearing area changes at the next scan through
     * effectiveDistance.
     */
    public void setDistance(RadioInstance radio,double requested){RadioTier tier=plugin.configs().tier(radio.tierId()).orElseThrow();double value=Math.max(tier.minimumDistance(),Math.min(tier.maxDistance(),requested));radio.distance(value);for(UUID listener:radio.listeners()){Player player=plugin.getServer().getPlayer(listener);if(player!=null&&clientMod.isModded(player))clientMod.range(player,radio.id(),(float)value);}persistence.requestSave(radios.values());}
        /**
         * Recipients are the current listeners plus the actor, and only those without the client
         * mod are messaged.
         */
        public void notifyVanillaSettingsDeferred(Player actor,RadioInstance radio,String settings){Set<UUID> recipients=new HashSet<>(radio.listeners());recipients.add(actor.getUniqueId());for(UUID recipient:recipients){Player player=plugin.getServer().getPlayer(recipient);if(player!=null&&!clientMod.isModded(player))plugin.messages().send(player,"vanilla-radio-settings-deferred",Map.of("settings",settings));}}
        /**
         * Only a modded actor can seek. The position is clamped to [0, duration − 1]; for example,
         * 200,000 on a 180,000 ms track becomes 179,999, and a zero duration gives 0. Vanilla
         * listeners cannot follow, so they stay desynchronized until the track ends at now +
         * (duration − position). Newly desynchronized players get the client-mod notice, while
         * those already waiting are told only when the new sync comes more than 1 s sooner.
         */
        public boolean seek(Player player,RadioInstance radio,long requestedPosition){if(!clientMod.isModded(player))return false;Track track=tracks.track(radio.currentTrackId()).orElse(null);if(track==null)return false;long now=System.currentTimeMillis();long oldSyncAt=radio.nextVanillaSyncAtMillis();long position=Math.max(0L,Math.min(track.durationMillis()-1L,requestedPosition));radio.pausedPositionMillis(position);radio.startedAtMillis(now);for(UUID listener:radio.listeners()){Player target=plugin.getServer().getPlayer(listener);if(target!=null&&clientMod.isModded(target))clientMod.seek(target,radio.id(),position);}long newSyncAt=now+Math.max(0L,track.durationMillis()-position);for(UUID listener:radio.listeners()){Player target=plugin.getServer().getPlayer(listener);if(target==null||clientMod.isModded(target))continue;boolean alreadyDesynchronized=!radio.desynchronizedListeners().add(listener);String remaining=TimeFormat.duration(Math.max(0L,newSyncAt-now));if(!alreadyDesynchronized)RadioCommand.sendClientModRequired(plugin,target,"vanilla-desynchronized-by-seek",Map.of("player",player.getName(),"time",remaining));else if(oldSyncAt>0L&&newSyncAt+1000L<oldSyncAt)plugin.messages().send(target,"vanilla-sync-updated",Map.of("time",remaining));}if(!radio.desynchronizedListeners().isEmpty())radio.nextVanillaSyncAtMillis(newSyncAt);return true;}
        /**
         * Listener ids with no online player are ignored here and in the count below.
         */
        public boolean hasVanillaListeners(RadioInstance radio){return radio.listeners().stream().map(plugin.getServer()::getPlayer).anyMatch(target->target!=null&&!clientMod.isModded(target));}
        public int vanillaListenerCount(RadioInstance radio){return (int)radio.listeners().stream().map(plugin.getServer()::getPlayer).filter(target->target!=null&&!clientMod.isModded(target)).count();}
        /**
         * Returns "Synchronized" or the formatted wait until nextVanillaSyncAtMillis, floored at
         * 0.
         */
        public String vanillaSyncStatus(RadioInstance radio,long now){if(radio.desynchronizedListeners().isEmpty())return"Synchronized";return TimeFormat.duration(Math.max(0L,radio.nextVanillaSyncAtMillis()-now));}
        /**
         * The sync point is the end of the current track, stored once for the whole radio. For
         * example, duration 200,000 at position 50,000 gives now + 150,000. waiting chooses
         * between the two messages.
         */
        private void markVanillaEntryDesynchronized(Player player,RadioInstance radio,Track track,long now,long position,boolean waiting){long syncAt=now+Math.max(0L,track.durationMillis()-position);radio.desynchronizedListeners().add(player.getUniqueId());radio.nextVanillaSyncAtMillis(syncAt);RadioCommand.sendClientModRequired(plugin,player,waiting?"vanilla-waiting-for-sync":"vanilla-joined-desynchronized",Map.of("time",TimeFormat.duration(Math.max(0L,syncAt-now))));}
        /**
         * Every old listener is stopped, then every nearby player, modded ones included, restarts
         * from 0. Listeners are set to nearby here because the caller skips its own update after
         * this. Only vanilla entrants get the restart message.
         */
        private void restartCurrentTrackForListeners(RadioInstance radio,RadioTier tier,Track track,Set<UUID> nearby,long now,Set<UUID> entering){notifySynchronizationNow(radio);for(UUID listener:new HashSet<>(radio.listeners())){Player player=plugin.getServer().getPlayer(listener);if(player!=null)stopFor(player,radio);}radio.desynchronizedListeners().clear();radio.nextVanillaSyncAtMillis(0L);radio.pausedPositionMillis(0L);radio.startedAtMillis(now);radio.playing(true);for(UUID listener:nearby){Player player=plugin.getServer().getPlayer(listener);if(player!=null)playFor(player,radio,tier,track,0L);}radio.listeners().clear();radio.listeners().addAll(nearby);for(UUID entrant:entering){Player player=plugin.getServer().getPlayer(entrant);if(player!=null&&!clientMod.isModded(player))plugin.messages().send(player,"vanilla-restarted-track");}persistence.requestSave(radios.values());}
        /**
         * When the bar is off, the radio is stopped or no track is set, nearby players' bars are
         * cleared. Otherwise placeholders are built once per radio, and desynchronized vanilla
         * listeners see the waiting text.
         */
        private void sendActionBars(RadioInstance radio,RadioTier tier,Set<UUID> listeners,long now){if(!tier.actionBarEnabled()||!radio.playing()||radio.currentTrackId()==null){for(UUID listener:listeners){Player player=plugin.getServer().getPlayer(listener);if(player!=null)clearActionBar(player);}return;}Map<String,String>values=placeholders(radio,now);for(UUID listener:listeners){Player player=plugin.getServer().getPlayer(listener);if(player==null)continue;String message=radio.desynchronizedListeners().contains(listener)&&!clientMod.isModded(player)?"action-bar-waiting-for-sync":"action-bar-now-playing";player.sendActionBar(plugin.messages().component(message,values));actionBarViewers.add(listener);}}
        /**
         * Only players recorded as viewers are sent an empty bar, and removing them here keeps the
         * set accurate.
         */
        private void clearActionBar(Player player){if(actionBarViewers.remove(player.getUniqueId()))player.sendActionBar(Component.empty());}
        /**
         * Callers invoke this before clearing desynchronizedListeners, since the cleared set would
         * message no one.
         */
        private void notifySynchronizationNow(RadioInstance radio){for(UUID listener:new HashSet<>(radio.desynchronizedListeners())){Player player=plugin.getServer().getPlayer(listener);if(player!=null)plugin.messages().send(player,"vanilla-sync-now");}}
    public void requestSave(){persistence.requestSave(radios.values());}
            /**
             * A null mute toggles the state. Muting silences the player on every radio they were
             * hearing. Unmuting only clears the flag, and audio returns at the next scan when the
             * player enters again as a new listener.
             */
            public void toggleMute(Player player,Boolean mute){boolean desired=mute==null?!mutedPlayers.contains(player.getUniqueId()):mute;if(desired){mutedPlayers.add(player.getUniqueId());clearActionBar(player);for(RadioInstance radio:radios.values())if(radio.listeners().remove(player.getUniqueId())){stopFor(player,radio);radio.desynchronizedListeners().remove(player.getUniqueId());if(radio.desynchronizedListeners().isEmpty())radio.nextVanillaSyncAtMillis(0L);}}else mutedPlayers.remove(player.getUniqueId());}
    public boolean muted(Player player){return mutedPlayers.contains(player.getUniqueId());}
    /**
     * Considers only radios in the player's world whose effective range covers the player, and
     * keeps the smallest squared distance. Radios with an unknown tier are never chosen.
     */
    public Optional<RadioInstance> nearest(Player player){RadioInstance best=null;double bestDistance=Double.MAX_VALUE;for(RadioInstance radio:radios.values()){Location location=radio.soundLocation();RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);double range=tier==null?0:radio.effectiveDistance(tier.maxDistance());if(location!=null&&tier!=null&&location.getWorld().equals(player.getWorld())){double distance=location.distanceSquared(player.getLocation());if(distance<=range*range&&distance<bestDistance){best=radio;bestDistance=distance;}}}return Optional.ofNullable(best);}
    /**
     * Checks run in order: known tier, region use, admin control permission, tier control
     * permission, then access mode. Admin radios are forced to ADMIN_ONLY, which returns false
     * here, so only the admin permission controls them.
     */
    public boolean canControl(Player player,RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null)return false;if(!canUse(player,radio))return false;if(player.hasPermission("veltanor.admin.control"))return true;if(!player.hasPermission(tier.controlPermission()))return false;ControlAccess access=tier.adminRadio()?ControlAccess.ADMIN_ONLY:tier.controlAccess();return switch(access){case ALL->true;case ADMIN_ONLY->false;case TRUSTED_PLAYERS->radio.owner().equals(player.getUniqueId())||radio.trustedPlayers().contains(player.getUniqueId());};}
        /**
         * Only the owner of a non-admin TRUSTED_PLAYERS radio, who may also use its region,
         * manages trust.
         */
        public boolean canManageTrust(Player player,RadioInstance radio){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);return tier!=null&&!tier.adminRadio()&&tier.controlAccess()==ControlAccess.TRUSTED_PLAYERS&&radio.owner().equals(player.getUniqueId())&&canUse(player,radio);}
        public boolean canUse(Player player,RadioInstance radio){Location location=radio.location();return location!=null&&worldGuard.canUse(player,location);}
        /**
         * The short id matches ignoring case, and the radio must also pass canManageTrust for this
         * owner.
         */
        public Optional<RadioInstance> ownedTrustRadio(Player owner,String shortId){return radios.values().stream().filter(radio->radio.shortId().equalsIgnoreCase(shortId)).filter(radio->canManageTrust(owner,radio)).findFirst();}
        public Collection<String> ownedTrustRadioIds(Player owner){return radios.values().stream().filter(radio->canManageTrust(owner,radio)).map(RadioInstance::shortId).sorted().toList();}
    /**
     * Looks up the position index first. If that misses, it falls back to the radio id stored in
     * the skull, which yields empty when that id is not registered.
     */
    private Optional<RadioInstance> at(Block block){UUID id=byBlock.get(new BlockKey(block.getWorld().getUID(),block.getX(),block.getY(),block.getZ()));if(id!=null)return Optional.ofNullable(radios.get(id));BlockState state=block.getState();if(state instanceof Skull skull){String stored=skull.getPersistentDataContainer().get(heads.blockRadioKey(),PersistentDataType.STRING);if(stored!=null)return Optional.ofNullable(radios.get(UUID.fromString(stored)));}return Optional.empty();}
    /**
     * Any protected radio, or one with an unknown tier, cancels the whole piston move. Otherwise
     * the affected radios leave the registry and the blocks move.
     */
    private void handlePiston(Collection<Block> changedBlocks,Cancellable event){Set<RadioInstance> affected=radiosAffectedBy(changedBlocks);if(affected.isEmpty())return;if(affected.stream().anyMatch(radio->tier(radio).map(value->value.griefPrevention().protectFromPistons()).orElse(true))){event.setCancelled(true);return;}affected.forEach(this::remove);}
    /**
     * For protected radios, the radio block and its support are taken out of the list, so they
     * survive while the rest of the blast breaks. Unprotected radios are removed from the
     * registry.
     */
    private void handleExplosion(List<Block> blocks){Set<RadioInstance> affected=radiosAffectedBy(blocks);for(RadioInstance radio:affected){boolean protectedRadio=tier(radio).map(value->value.griefPrevention().protectFromExplosions()).orElse(true);if(protectedRadio){Location location=radio.location();if(location!=null){Block radioBlock=location.getBlock();Block support=supportBlock(radioBlock);blocks.removeIf(block->block.equals(radioBlock)||block.equals(support));}continue;}remove(radio);}}
    /**
     * A radio counts as affected when the changed blocks include its own block or its support.
     * Every registered radio is checked on each call.
     */
    private Set<RadioInstance> radiosAffectedBy(Collection<Block> changedBlocks){Set<RadioInstance> affected=new HashSet<>();for(RadioInstance radio:radios.values()){Location location=radio.location();if(location==null)continue;Block radioBlock=location.getBlock();Block support=supportBlock(radioBlock);if(changedBlocks.stream().anyMatch(block->block.equals(radioBlock)||block.equals(support)))affected.add(radio);}return affected;}
    /**
     * A Directional head, such as a wall head, is supported by the block behind it; for example,
     * facing NORTH means the south neighbour. Any other head is supported by the block below.
     */
    private Block supportBlock(Block radioBlock){if(radioBlock.getBlockData()instanceof Directional directional)return radioBlock.getRelative(directional.getFacing().getOppositeFace());return radioBlock.getRelative(0,-1,0);}
    private Optional<RadioTier> tier(RadioInstance radio){return plugin.configs().tier(radio.tierId());}
    /**
     * The channel suffix keeps two radios on the same track apart, so stopSound on one leaves the
     * other playing. For example, track "intro" on channel 3 gives "veltanor:track.intro.3".
     */
    private String soundEvent(RadioInstance radio,String trackId){return"veltanor:track."+trackId+'.'+radio.soundChannel();}
    /**
     * Draws five random characters and retries until no registered radio uses the candidate,
     * ignoring case.
     */
    private String newShortId(){String candidate;do{StringBuilder value=new StringBuilder(5);for(int i=0;i<5;i++)value.append(SHORT_ID_ALPHABET.charAt(ThreadLocalRandom.current().nextInt(SHORT_ID_ALPHABET.length())));candidate=value.toString();}while(shortIdExists(candidate));return candidate;}
    private boolean shortIdExists(String candidate){return radios.values().stream().anyMatch(radio->radio.shortId().equalsIgnoreCase(candidate));}
        /**
         * Returns the lowest free channel; for example, with 0, 1 and 3 in use it gives 2. When
         * every channel is taken, it falls back to the id hash modulo the channel count, which can
         * share a channel.
         */
        private int availableSoundChannel(UUID radioId){Set<Integer> used=radios.values().stream().map(RadioInstance::soundChannel).collect(Collectors.toSet());for(int channel=0;channel<ResourcePackBuilder.RADIO_SOUND_CHANNELS;channel++)if(!used.contains(channel))return channel;return Math.floorMod(radioId.hashCode(),ResourcePackBuilder.RADIO_SOUND_CHANNELS);}
    /**
     * Stops audio before dropping the radio from both maps and clearing its particle timers. The
     * world block itself is left unchanged.
     */
    private void remove(RadioInstance radio){stopForListeners(radio);holograms.remove(radio);radios.remove(radio.id());byBlock.remove(new BlockKey(radio.worldId(),radio.x(),radio.y(),radio.z()));nextNoteParticleAt.remove(radio.id());nextAmbientParticleAt.remove(radio.id());persistence.requestSave(radios.values());}
        /**
         * Only playing radios with a track emit. The note particle appears within ±0.28
         * horizontally and 0.75 to 1.15 above the sound location. Intervals convert at 50 ms per
         * tick, so 10 ticks means 500 ms. Ambient points take the square root of a uniform draw,
         * so they spread evenly over the disk area instead of clustering at the centre.
         */
        private void tickParticles(){long now=System.currentTimeMillis();for(RadioInstance radio:radios.values()){if(!radio.playing()||radio.currentTrackId()==null)continue;RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);Location source=radio.soundLocation();if(tier==null||source==null)continue;RadioTier.ParticleSettings settings=tier.particles();if(settings.enabled()&&now>=nextNoteParticleAt.getOrDefault(radio.id(),0L)){Location note=source.clone().add(ThreadLocalRandom.current().nextDouble(-0.28,0.28),ThreadLocalRandom.current().nextDouble(0.75,1.15),ThreadLocalRandom.current().nextDouble(-0.28,0.28));sendNoteParticle(note,settings.viewDistance());nextNoteParticleAt.put(radio.id(),now+settings.intervalTicks()*50L);}if(settings.ambientEnabled()&&now>=nextAmbientParticleAt.getOrDefault(radio.id(),0L)){for(int i=0;i<settings.ambientParticlesPerBurst();i++){double angle=ThreadLocalRandom.current().nextDouble(Math.PI*2);double distance=Math.sqrt(ThreadLocalRandom.current().nextDouble())*settings.ambientRadius();Location note=source.clone().add(Math.cos(angle)*distance,ThreadLocalRandom.current().nextDouble(0.25,2.5),Math.sin(angle)*distance);sendNoteParticle(note,settings.viewDistance());}nextAmbientParticleAt.put(radio.id(),now+settings.ambientIntervalTicks()*50L);}}}
        /**
         * With count 0, the NOTE particle reads offset X as its colour, so one random colour is
         * shared by every player within view distance.
         */
        private void sendNoteParticle(Location location,double distance){double maxSquared=distance*distance;double colour=ThreadLocalRandom.current().nextDouble();for(Player player:location.getWorld().getPlayers())if(player.getLocation().distanceSquared(location)<=maxSquared)player.spawnParticle(Particle.NOTE,location,0,colour,0D,0D,1D);}
        /**
         * Holograms refresh on every run, but orphan cleanup runs at most every 30 s. The
         * timestamp starts at 0, so the first run cleans up immediately.
         */
        private void tickHolograms(){long now=System.currentTimeMillis();for(RadioInstance radio:radios.values()){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);if(tier==null)continue;holograms.update(radio,tier,placeholders(radio,now));}if(now-lastHologramCleanupMillis>=30_000L){int removed=holograms.cleanupOrphans(radios.values());if(removed>0)plugin.getLogger().info("Removed "+removed+" orphaned radio hologram(s).");lastHologramCleanupMillis=now;}}
    /**
     * With no track, duration and remaining are -1. Otherwise remaining is max(0, duration −
     * elapsed); for example, 180,000 and 45,000 give 135,000.
     */
    public Map<String,String> placeholders(RadioInstance radio,long now){RadioTier tier=plugin.configs().tier(radio.tierId()).orElse(null);Track track=tracks.track(radio.currentTrackId()).orElse(null);Track next=previewNext(radio).flatMap(tracks::track).orElse(null);long elapsed=radio.positionMillis(now);long duration=track==null?-1L:track.durationMillis();return Map.ofEntries(Map.entry("radio_name",tier==null?radio.tierId():plainTierName(tier)),Map.entry("tier",radio.tierId()),Map.entry("state",radio.playing()?"PLAYING":"STOPPED"),Map.entry("track",track==null?"Nothing":track.title()),Map.entry("artist",track==null?"":track.artist()),Map.entry("elapsed",TimeFormat.duration(elapsed)),Map.entry("duration",TimeFormat.duration(duration)),Map.entry("remaining",TimeFormat.duration(duration<0?-1L:Math.max(0L,duration-elapsed))),Map.entry("next_track",next==null?"—":next.title()),Map.entry("volume",String.valueOf(radio.volume())),Map.entry("listeners",String.valueOf(radio.listeners().size())),Map.entry("next_sync",vanillaSyncStatus(radio,now)),Map.entry("desynchronized",String.valueOf(radio.desynchronizedListeners().size())),Map.entry("loop",radio.loop()?"ON":"OFF"),Map.entry("shuffle",radio.shuffle()?"ON":"OFF"));}
    /**
     * Follows the same order as next(): queue head, then the current track when looping, then the
     * following playlist entry. Shuffle returns empty because its choice is random.
     */
    private Optional<String> previewNext(RadioInstance radio){if(radio.shuffle())return Optional.empty();if(!radio.queue().isEmpty())return Optional.ofNullable(radio.queue().peekFirst());if(radio.loop()&&radio.currentTrackId()!=null)return Optional.of(radio.currentTrackId());if(radio.playlist().isEmpty())return Optional.empty();return Optional.of(radio.playlist().get(Math.floorMod(radio.resolvedPlaylistIndex()+1,radio.playlist().size())));}
    /**
     * Rereads the disabled-worlds list from the config on each call and matches names ignoring
     * case.
     */
    private boolean disabledWorld(String name){return plugin.getConfig().getStringList("disabled-worlds").stream().anyMatch(value->value.equalsIgnoreCase(name));}
    /**
     * Renders the tier's display markup to plain text for messages and placeholders.
     */
    private String plainTierName(RadioTier tier){return PlainTextComponentSerializer.plainText().serialize(plugin.messages().parse(tier.displayName()));}
    /**
     * radios() returns a read-only view that reflects later registrations and removals.
     */
    public Collection<RadioInstance> radios(){return Collections.unmodifiableCollection(radios.values());}public RadioHeadFactory heads(){return heads;}public TrackRegistry tracks(){return tracks;}public ClientModBridge clientMod(){return clientMod;}
}
