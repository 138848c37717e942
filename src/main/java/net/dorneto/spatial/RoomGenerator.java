/*
 * Generates a room layout in a scene. generate stores the scene, then reset builds a fresh
 * Zonifier with a step budget and clears the scene's state. fill then repeats zoning, merging and
 * the path check until the paths pass, and runs tiling, neutral-zone marking, styling and
 * spreading until they finish without a RetryException. Each stage locks on the scene while it
 * works on it. The zoner and tiler fields carry state from stage to stage, so tile must run before
 * fullSpread.
 */
package net.dorneto.spatial;

import java.util.Random;

public abstract class RoomGenerator {

    protected Random rand;
    protected IScene scene;
    protected Zonifier zoner;
    protected Tiler tiler;
    /**
     * When true, a failed path check re-runs zoner.init after the step budget has been cut; the
     * constructor turns it on.
     */
    protected boolean reinitZonerOnPathCheckFailure;

    public RoomGenerator(Random r) {
        rand = r;
        reinitZonerOnPathCheckFailure = true;
    }

    protected abstract SceneStylist getStylist();

    public void generate(IScene scene) {
        this.scene = scene;
        reset();
        fill();
    }

    public Tiler getTiler() {
        return tiler;
    }

    // These methods are provided to be customized if you want to. 

    protected int chooseNumSteps() {
        // TODO: doesn't taking the width into account mean that the amount of
        // feature per square unit won't vary as room dimensions vary? 
        return rand.nextInt(scene.getSize().x * scene.getSize().y);
    }

    protected void reset() {
        synchronized(scene) {
            zoner = new Zonifier(rand, scene);
            scene.reset();
            scene.getZones().clear();

            // The step budget is set before customZonerInit and init so that both of them see it.
            zoner.setSteps(chooseNumSteps());
            customZonerInit(zoner);

            zoner.init();
        }
    }

    protected void customZonerInit(Zonifier zoner) {
        // For your customization, to restrict what region the floorplan is
        // drawn in.
    }

    protected void zonify() {
        synchronized(scene) {
            zoner.zonify();
        }
    }

    protected void combineZones() {
        synchronized(scene) {
            zoner.mergeZones();
        }
    }

    protected boolean checkPaths() {
        synchronized(scene) {
            if (new PathChecker(scene).check()) {
                zoner.cleanUpUnreachableAreas();
                return true;
            }
            else {
                // Each failure cuts the budget to 70% using integer math, so 100 steps become 70,
                // then 49, and fill's next zonify pass works with fewer steps.
                zoner.setSteps(zoner.getSteps() * 7/10);
                if (reinitZonerOnPathCheckFailure)
                    zoner.init();
                return false;
            }
        }
    }

    protected void identifyNeutralZones() {
        synchronized(scene) {
            zoner.identifyNeutralZones();
        }
    }

    protected void fill() {
        // A failed path check only repeats zonify and merging. A RetryException from tiling or
        // styling goes back to reset, which clears the scene and picks a new step count.
        while (true) {
            zonify();
            combineZones();

            if (checkPaths()) {
                try {
                    tile();
                    identifyNeutralZones();
                    style();
                    fullSpread();
                    break;
                }
                catch (RetryException e) {
                    reset();
                }
            }
        }
    }

    protected void tile() throws RetryException {
        synchronized(scene) {
            tiler = new Tiler(rand, scene);
            tiler.tile();
        }
    }

    protected void style() throws RetryException {
        synchronized(scene) {
            SceneStylist stylist = getStylist();
            if (stylist != null)
                stylist.style(scene);
        }
    }

    protected void fullSpread() {
        synchronized(scene) {
            tiler.fullSpread();
        }
    }

    public IScene getScene() {
        return scene;
    }

}
