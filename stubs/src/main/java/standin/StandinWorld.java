/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A world whose chunks are all loaded: it keeps its blocks (type, wall-head facing, skull data) and its entities. */
public final class StandinWorld implements World {
    private record Position(int x, int y, int z) {}
    private static final class Cell { Material type; BlockFace facing; Things.Data data = new Things.Data(); }

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final Map<Position, Cell> cells = new HashMap<>();
    private final Map<UUID, Base> entities = new LinkedHashMap<>();

    StandinWorld(StandinServer server, String name) { this.server = server; this.name = name; this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes()); }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    public List<Player> getPlayers() { return server.getOnlinePlayers().stream().filter(player -> player.getWorld() == this).map(player -> (Player) player).toList(); }
    public Block getBlockAt(int x, int y, int z) { return new StandinBlock(x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    /**
     * Every chunk counts as loaded, whatever x and z.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public Entity getEntity(UUID entityId) { return entities.get(entityId); }
    /**
     * Only dropped items and text displays are kept in entities, so players are never found, and
     * an entity matches by its location, not by its bounding box as in Bukkit.
     */
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        return entities.values().stream().filter(entity -> Math.abs(entity.location.getX() - at.getX()) <= x && Math.abs(entity.location.getY() - at.getY()) <= y && Math.abs(entity.location.getZ() - at.getZ()) <= z).map(entity -> (Entity) entity).toList();
    }
    /**
     * Players are not found here either.
     */
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) { return entities.values().stream().filter(type::isInstance).map(type::cast).toList(); }

    /**
     * The item lands exactly at location here, while Bukkit adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Dropped dropped = new Dropped(location, item.clone());
        entities.put(dropped.id, dropped);
        server.output().line(name, "dropped " + item + " at " + location);
        return dropped;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != TextDisplay.class) throw new IllegalArgumentException("The stand-in spawns text displays only");
        Text display = new Text(location.clone());
        T entity = type.cast(display);
        if (function != null) function.accept(entity);
        entities.put(display.id, display);
        server.output().line(name, "text display " + display.id + " spawned at " + location);
        return entity;
    }

    /** Host side: sets a block, as a wall head facing the given face when one is given. */
    public void setBlock(int x, int y, int z, Material type, BlockFace facing) {
        Position position = new Position(x, y, z);
        if (type == null || type.isAir()) { cells.remove(position); return; }
        Cell cell = new Cell(); cell.type = type; cell.facing = facing; cells.put(position, cell);
    }

    /** Host side: moves a block with its data one step. */
    public void moveBlock(Block from, BlockFace face) {
        Cell cell = cells.remove(new Position(from.getX(), from.getY(), from.getZ()));
        if (cell != null) cells.put(new Position(from.getX() + face.getModX(), from.getY() + face.getModY(), from.getZ() + face.getModZ()), cell);
    }

    final class StandinBlock implements Block {
        private final int x, y, z;
        StandinBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        private Cell cell() { return cells.get(new Position(x, y, z)); }
        public World getWorld() { return StandinWorld.this; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public Location getLocation() { return new Location(StandinWorld.this, x, y, z); }
        public Material getType() { Cell cell = cell(); return cell == null ? Material.AIR : cell.type; }
        public void setType(Material type) { setType(type, true); }
        /**
         * applyPhysics is ignored and no physics runs.
         */
        public void setType(Material type, boolean applyPhysics) { setBlock(x, y, z, type, null); }
        public BlockData getBlockData() {
            Cell cell = cell();
            if (cell != null && cell.facing != null) { BlockFace facing = cell.facing; return (Directional) () -> facing; }
            return new BlockData() {};
        }
        public BlockState getState() {
            Material type = getType();
            if (type != Material.PLAYER_HEAD && type != Material.PLAYER_WALL_HEAD) return new State(this, null);
            return new SkullState(this, cell().data.copy());
        }
        public Block getRelative(int modX, int modY, int modZ) { return new StandinBlock(x + modX, y + modY, z + modZ); }
        public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
        @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.getWorld() == getWorld() && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return Objects.hash(id, x, y, z); }
        @Override public String toString() { return getType() + " at " + x + " " + y + " " + z; }
    }

    /** A snapshot of a block; update writes a skull's data back while the block is still a head. */
    private class State implements BlockState {
        final StandinBlock block; final Things.Data data;
        State(StandinBlock block, Things.Data data) { this.block = block; this.data = data; }
        /**
         * force and applyPhysics are ignored and the type is never written back: the data goes to
         * whatever block now stands there, and a state of a non-head block always gives false;
         * Bukkit's update refuses a changed type unless forced, sets the type when forced, and
         * otherwise returns true for plain blocks too.
         */
        public boolean update(boolean force, boolean applyPhysics) {
            Cell cell = cells.get(new Position(block.getX(), block.getY(), block.getZ()));
            if (cell == null || data == null) return false;
            cell.data = data.copy();
            return true;
        }
    }
    private final class SkullState extends State implements Skull {
        SkullState(StandinBlock block, Things.Data data) { super(block, data); }
        public PersistentDataContainer getPersistentDataContainer() { return data; }
    }

    private abstract class Base implements Entity {
        final UUID id = UUID.randomUUID();
        Location location; boolean valid = true, persistent = true, invulnerable;
        final Things.Data data = new Things.Data();
        Base(Location location) { this.location = location; }
        public UUID getUniqueId() { return id; }
        public World getWorld() { return StandinWorld.this; }
        public Location getLocation() { return location.clone(); }
        public boolean teleport(Location target) { location = target.clone(); return true; }
        public boolean isValid() { return valid; }
        public void remove() { valid = false; entities.remove(id); }
        public boolean isPersistent() { return persistent; }
        public void setPersistent(boolean value) { persistent = value; }
        public boolean isInvulnerable() { return invulnerable; }
        public void setInvulnerable(boolean value) { invulnerable = value; }
        public PersistentDataContainer getPersistentDataContainer() { return data; }
    }

    private final class Dropped extends Base implements Item {
        final ItemStack stack;
        Dropped(Location location, ItemStack stack) { super(location); this.stack = stack; }
        public ItemStack getItemStack() { return stack.clone(); }
    }

    private final class Text extends Base implements TextDisplay {
        Component text = Component.empty(); Billboard billboard = Billboard.FIXED; float viewRange = 1F; int lineWidth = 200; byte opacity = -1;
        boolean shadowed, seeThrough, defaultBackground; Color background;
        Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        Text(Location location) { super(location); }
        public Component text() { return text; }
        public void text(Component value) { text = value == null ? Component.empty() : value; server.output().line(name, "text display " + id + " text: " + Output.plain(text).replace("\n", " | ")); }
        @Override public void remove() { if (valid) server.output().line(name, "text display " + id + " removed"); super.remove(); }
        public Transformation getTransformation() { return new Transformation(new Vector3f(transformation.getTranslation()), new Quaternionf(transformation.getLeftRotation()), new Vector3f(transformation.getScale()), new Quaternionf(transformation.getRightRotation())); }
        public void setTransformation(Transformation value) { transformation = value; }
        public void setViewRange(float value) { viewRange = value; }
        public Billboard getBillboard() { return billboard; }
        public void setBillboard(Billboard value) { billboard = value; }
        public void setLineWidth(int value) { lineWidth = value; }
        public void setBackgroundColor(Color value) { background = value; }
        public void setTextOpacity(byte value) { opacity = value; }
        public void setShadowed(boolean value) { shadowed = value; }
        public void setSeeThrough(boolean value) { seeThrough = value; }
        public void setDefaultBackground(boolean value) { defaultBackground = value; }
    }

    /** Host side: the blocks are kept in FOLDER/world.yml between runs, as a real world keeps them. */
    void save(java.io.File file) throws java.io.IOException {
        org.bukkit.configuration.file.YamlConfiguration yaml = new org.bukkit.configuration.file.YamlConfiguration();
        // Only blocks are written, so entities, persistent ones included, are gone at the next
        // start, while a Bukkit world keeps persistent entities.
        cells.forEach((position, cell) -> {
            String base = "blocks." + position.x() + "," + position.y() + "," + position.z() + ".";
            yaml.set(base + "type", cell.type.name());
            if (cell.facing != null) yaml.set(base + "facing", cell.facing.name());
            for (org.bukkit.NamespacedKey key : cell.data.getKeys()) yaml.set(base + "data." + key.getNamespace() + "|" + key.getKey(), cell.data.get(key, org.bukkit.persistence.PersistentDataType.STRING));
        });
        yaml.save(file);
    }
    void load(java.io.File file) {
        org.bukkit.configuration.ConfigurationSection blocks = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file).getConfigurationSection("blocks");
        if (blocks == null) return;
        for (String at : blocks.getKeys(false)) {
            String[] xyz = at.split(",");
            String facing = blocks.getString(at + ".facing");
            setBlock(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]), Material.valueOf(blocks.getString(at + ".type")), facing == null ? null : BlockFace.valueOf(facing));
            org.bukkit.configuration.ConfigurationSection data = blocks.getConfigurationSection(at + ".data");
            Cell cell = cells.get(new Position(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])));
            if (data != null) for (String key : data.getKeys(false)) { String[] parts = key.split("\\|", 2); cell.data.set(new org.bukkit.NamespacedKey(parts[0], parts[1]), org.bukkit.persistence.PersistentDataType.STRING, data.getString(key)); }
        }
    }

    /** Host side: the items lying in the world. */
    public List<ItemStack> droppedItems() { List<ItemStack> items = new ArrayList<>(); entities.values().forEach(entity -> { if (entity instanceof Dropped dropped) items.add(dropped.getItemStack()); }); return items; }
}
