/*
 * Records every moveTo and lineTo as a PathAction so a drawn Android path can be serialized and
 * rebuilt. The actions list is the state that travels with the object. drawThisPath replays that
 * list into the underlying Path through the superclass methods, which do not record the actions
 * again. generatePath and getLines convert between the list and arrays of point strokes, where
 * each stroke begins with a move and continues with lines.
 */
package com.garroro.aimsmobile.data;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EDCPath extends Path implements Serializable{
    private static final long serialVersionUID = -2292751383390101489L;

    /**
     * Each inner array becomes one move to its first point, then a line to every later point; a
     * null array gives an empty path. The private constructor adopts the list without drawing, so
     * the result has no geometry until drawThisPath is called.
     */
    public static EDCPath generatePath(VehicleCondition.SerializablePoint[][] lines) {
        ArrayList<PathAction> actions = new ArrayList<>();
        if (lines != null) {
            for (VehicleCondition.SerializablePoint[] line : lines) {
                actions.add(new ActionMove(line[0].x, line[0].y));
                for (int i = 1; i < line.length; i++) {
                    actions.add(new ActionLine(line[i].x, line[i].y));
                }
            }
        }
        return new EDCPath(actions);
    }

    /**
     * Kept in call order, and both getLines and drawThisPath depend on that order.
     */
    private ArrayList<PathAction> actions;

    public EDCPath() {
        actions = new ArrayList<>();
    }

    private EDCPath(ArrayList<PathAction> actions) {
        this.actions = actions;
    }

    public void moveTo(float x, float y) {
        actions.add(new ActionMove(x, y));
        super.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        actions.add(new ActionLine(x, y));
        super.lineTo(x, y);
    }

    /**
     * Clears the record as well as the geometry, so a later getLines call starts from nothing.
     */
    public void reset() {
        actions.clear();
        super.reset();
    }

    /**
     * Returns a new array on each call, so callers who reorder it leave the recorded list
     * unchanged.
     */
    public PathAction[] getActions() {
        return actions.toArray(new PathAction[0]);
    }

    /**
     * Each move closes the current stroke and starts a new one. Points come from move and line
     * actions and are rounded to whole numbers, e.g. (2.5, 3.4) becomes (3, 3).
     */
    public VehicleCondition.SerializablePoint[][] getLines() {
        List<List<VehicleCondition.SerializablePoint>> lines = new ArrayList<>();
        List<VehicleCondition.SerializablePoint> line = new ArrayList<>();
        for (PathAction action : actions) {
            if (action.getType() == PathActionType.MOVE_TO) {
                if (line.size() > 0) {
                    // Copied before clearing because the same list is reused for the next stroke.
                    // For MOVE(0,0) LINE(1,1) MOVE(5,5) the result is [[(0,0),(1,1)],[(5,5)]].
                    lines.add(new ArrayList<>(line));
                    line.clear();
                }
                line.add(new VehicleCondition.SerializablePoint(Math.round(action.getX()), Math.round(action.getY())));
            } else if (action.getType() == PathActionType.LINE_TO) {
                line.add(new VehicleCondition.SerializablePoint(Math.round(action.getX()), Math.round(action.getY())));
            }
        }
        // Adds the last stroke, which no later move closes; a line that comes before any move
        // simply joins the first stroke.
        if (line.size() > 0) {
            lines.add(new ArrayList<>(line));
        }
        ArrayList<VehicleCondition.SerializablePoint[]> mylines = new ArrayList<>(lines.size());
        for (List<VehicleCondition.SerializablePoint> thisLine : lines) {
            mylines.add(thisLine.toArray(new VehicleCondition.SerializablePoint[0]));
        }
        return mylines.toArray(new VehicleCondition.SerializablePoint[0][]);
    }

    /**
     * Does not reset first, so calling it on a path that already holds geometry adds the strokes
     * again.
     */
    public void drawThisPath() {
        for (PathAction action : actions) {
            if (action.getType().equals(PathActionType.MOVE_TO)) {
                super.moveTo(action.getX(), action.getY());
            } else if (action.getType().equals(PathActionType.LINE_TO)) {
                super.lineTo(action.getX(), action.getY());
            }
        }
    }

    public static class ActionMove implements PathAction, Serializable {
        private static final long serialVersionUID = -7198142191254133295L;

        private float x;
        private float y;

        public ActionMove(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public PathActionType getType() { return PathActionType.MOVE_TO;}

        @Override
        public float getX() { return x; }

        @Override
        public float getY() { return y; }
    }

    public static class ActionLine implements PathAction, Serializable {
        private static final long serialVersionUID = 8307137961494172589L;

        private float x;
        private float y;

        public ActionLine(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public PathActionType getType() { return PathActionType.LINE_TO; }

        @Override
        public float getX() { return x; }

        @Override
        public float getY() { return y; }
    }

    public enum PathActionType {
        LINE_TO,
        MOVE_TO
    }

    public interface PathAction {

        PathActionType getType();

        float getX();
        float getY();
    }
}
