/*
 * Base game object placed by a cell index on a BoardScene grid, whose render, update and init
 * hooks are empty for subclasses to override. Life is tracked through health, where any non-zero
 * value counts as alive, and state, where 0 is idle and 1 is what isSameEntity compares. save and
 * load write and read the scalar fields in one fixed order, leaving grid and children out.
 */
package app.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Entity
{
    private int         entityId;
    // General attributes
    protected int       cell;
    protected int       health;
    protected int       state;
    protected int       speed;
    protected int       rank;
    // Grid
    protected BoardScene    grid;
    // Internal variables
    private boolean     active;
    protected int       age;
    private int         counter;
    // Children entities
    private Entity[] children=null;
    
    
    public void render(Graphics g) {}
    public void update() {}
    public void init() {}
    
    
    public void setHealth(int playerHealth)
    {
        health = playerHealth;
    }
    
    
    public boolean canUse(int entity) {
        return true;
    }
    
    
    public void die(int entity) {
        health = 0;
    }
    
    
    /**
     * Only exactly 0 counts as dead, so negative health still reports alive.
     */
    public final boolean isAlive() {
        if (health != 0) return (true);
        return (false);
    }
    
    
    public final int getCounter() {
        return (counter);
    }
    
    
    public final void setCounter(int cntValue) {
        counter = cntValue;
    }
    
    
    public final int getCell() {
        return (cell);
    }
    
    
    public final int getHealth() {
        return (health);
    }
    
    
    public final void kill() {
        health = 0;
    }
    
    
    public final boolean isIdle() {
        if (state == 0) return (true);
        return (false);
    }

    
    public void resetState()
    {
        state = 0;
    }
    
    
    /**
     * Pixel centre of the cell: its left edge from the grid plus half a cell width, e.g. edge 32
     * with cellWidth 16 gives 40.
     */
    public final int getX() {
        return (grid.getCellX(cell) + (BoardScene.cellWidth >> 1));
    }
    
    
    public final int getY()
    {
        return (grid.getCellY(cell) + (BoardScene.cellHeight >> 1));
    }
    
    
    public final int getEntityId() {
        return (entityId);
    }
    
    
    public final int getRow() {
        return (grid.getRow(cell));
    }


    public final void setEntityId(int nValue)
    {
        entityId = nValue;
    }
    
    
    public final void setActive(boolean activeFlag) {
        active = activeFlag;
    }
    
    /**
     * Both entities must be in state 1 and share an id; any other state returns false even for
     * equal ids.
     */
    public boolean isSameEntity(Entity entity) {
        if ((state == 1) && (entity.state == 1)) {
            if (entityId == entity.entityId) return (true);
        }
        return (false);
    }
    
    
    /**
     * Field order here must match load exactly, since the stream carries no field tags.
     */
    public void save(DataOutputStream out) throws IOException
    {
        out.writeInt(entityId);
        out.writeInt(cell);
        out.writeInt(health);
        out.writeInt(state);
        out.writeInt(speed);
        out.writeInt(rank);
        out.writeBoolean(active);
        out.writeInt(age);
        out.writeInt(counter);
    }
    
    
    public void load(DataInputStream in) throws IOException
    {
        entityId=in.readInt();
        cell=in.readInt();
        health=in.readInt();
        state=in.readInt();
        speed=in.readInt();
        rank=in.readInt();
        active=in.readBoolean();
        age=in.readInt();
        counter=in.readInt();
    }
    
    
    public final Entity[] getChildren() { return children; }
    /**
     * Null and empty arrays both store null, so callers of getChildren test for null rather than
     * length 0.
     */
    public final void setChildren(Entity[] entities)
    {
        if ((entities==null) || (entities.length==0)) children=null;
        else children=entities;
    }
}
