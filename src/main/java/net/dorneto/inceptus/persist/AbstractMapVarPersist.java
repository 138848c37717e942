/*
 * Adds named variables, stored as GameVar objects with ids "var:<name>", on top of map
 * persistence. put, update and getObject route var ids to the vars map and pass all other ids on
 * to the superclass. The typed getters take the bare name and return null when the variable is
 * absent.
 */
package net.dorneto.inceptus.persist;

import java.util.HashMap;
import java.util.Map;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.GameVar;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public abstract class AbstractMapVarPersist extends AbstractMapPersist {

    private static final long serialVersionUID = 1L;

    protected Map<String, GameVar> vars;

    public AbstractMapVarPersist(IWorld world) {
        super(world);
        vars = new HashMap<String, GameVar>();
    }

    @Override
    public void put(GameObject obj) {
        // Unlike map updates, a var update always stores the object, whether or not it was held
        // before.
        if ("var".equals(IdUtils.getIdType(obj.id))) {
            vars.put(obj.id, (GameVar)obj);
            obj.setParent(this);
        } else
            super.put(obj);
    }

    @Override
    public void update(GameObject obj) {
        if ("var".equals(IdUtils.getIdType(obj.id))) {
            vars.put(obj.id, (GameVar)obj);
            obj.setParent(this);
        }
        else
            super.update(obj);
    }

    @Override
    public GameObject getObject(String id) {
        if ("var".equals(IdUtils.getIdType(id)))
            return vars.get(id);
        else
            return super.getObject(id);
    }

    public GameVar getVar(String name) {
        return (GameVar)getObject("var:" + name);
    }

    /**
     * Replaces any variable with that name and sets its parent through put.
     */
    public void setVar(String name, JSON value) {
        put(new GameVar("var:" + name, value));
    }

    public JSON getJSON(String name) {
        GameVar v = getVar(name);
        return v != null ? v.getValue() : null;
    }

    public String getString(String name) {
        GameVar v = getVar(name);
        return v != null ? v.getString() : null;
    }

    public Double getDouble(String name) {
        GameVar v = getVar(name);
        return v != null ? v.getDouble() : null;
    }

    public Integer getInteger(String name) {
        GameVar v = getVar(name);
        return v != null ? v.getInteger() : null;
    }

    public Long getLong(String name) {
        GameVar v = getVar(name);
        return v != null ? v.getLong() : null;
    }

    public Vec2D getVec2D(String name) {
        GameVar v = getVar(name);
        // The stored JSON is converted to a vector by JSONUtil.cVec2D.
        return v != null ? v.getValue().as(JSONUtil.cVec2D) : null;
    }
}
