package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

import com.sonyericsson.uicomponents.util.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Particle systems are used to render vast numbers of particles with speed. The system
 * does not use the default way of drawing, so some features like padding will not
 * work with Particles. Each Particle is drawn directly by the system instead of through
 * the normal onDraw() path.</p>
 * <p>Particles should be used with great care. They may be rendered much faster than
 * other components by a ParticleSystem but using them in excess still introduces a slowdown.</p>
 * <p>With UPDATE_EVERY_FRAME, every particle is updated once each time the system is drawn.
 * With a positive number of updates per second, particles are updated at that fixed interval
 * up to the time last passed to update() or onUpdate(), and then drawn.</p>
 * @see Particle
 */
public class ParticleSystem extends Component implements Scheduler.Task {

    /**
     * Update mode in which all particles are updated each time the system is drawn.
     */
    public static final int UPDATE_EVERY_FRAME = 0;

    /**
     * Static amount optimization; the particles are copied to an internal particle array with
     * fixed size to avoid having to do an expensive dereferencing for each particle. This mode
     * should be used for particles that are not added and removed very often (for instance those
     * that are added once and then removed after their lifetime is over). The fast drawing also
     * make the mode proper for drawing huge numbers of particles.
     */
    public static final int OPTIMIZE_STATIC_AMOUNT = 0;

    /**
     * Dynamic amount optimization; no internal copying of particle data is made and particles
     * may be dereferenced when drawing. This optimization should be used for particles that are
     * constantly added and removed, which invalidates the internal array.
     */
    public static final int OPTIMIZE_DYNAMIC_AMOUNT = 1;

    // Particle references for fast drawing
    protected Particle[] mParticles;

    // Milliseconds per update or 0
    protected final int mUpdateInterval;

    // Defines how to render masses of particles
    protected final int mOptimization;

    // Dirty if contents have changed
    protected boolean mDirty;

    // Time of last update
    protected long mTime;

    // Current internal time
    protected long mInternalTime;

    /**
     * Creates a new ParticleSystem with update interval mode UPDATE_EVERY_FRAME
     * and optimization mode OPTIMIZE_STATIC_AMOUNT.
     */
    public ParticleSystem() {
        this(UPDATE_EVERY_FRAME, OPTIMIZE_STATIC_AMOUNT);
    }

    /**
     * Create a new ParticleSystem with a custom update interval mode and the optimization
     * mode OPTIMIZE_STATIC_AMOUNT.
     */
    public ParticleSystem(int updatesPerSecond) {
        this(updatesPerSecond, OPTIMIZE_STATIC_AMOUNT);
    }

    /**
     * Creates a new ParticleSystem with a custom update interval and optimization mode.
     */
    public ParticleSystem(int updatesPerSecond, int optimization) {
        // Integer division: 60 updates per second gives a 16 ms interval, about 62 actual updates
        // per second. Values below 1 select per-frame updates (0).
        mUpdateInterval = updatesPerSecond < 1 ? 0 : 1000 / updatesPerSecond;
        mOptimization = optimization;
        // -1 is always behind the first time passed in, so the first fixed-interval draw resets it
        // to the current time.
        mInternalTime = -1;
    }

    /**
     * Passes the time on to update().
     * @hide
     */
    public boolean onUpdate(long time) {
        update(time);

        // Returning true keeps the scheduler task running.
        return true;
    }

    /**
     * Sets the current time used when the particles are next updated and drawn.
     * @param time The current time, in milliseconds.
     */
    public void update(long time) {
        mTime = time;
    }

    @Override
    public void addChild(Component particle) {
        if (!(particle instanceof Particle))
            throw new IllegalArgumentException("May only add Particles to particle system.");

        super.addChild(particle);

        mDirty = true;
    }

    @Override
    public void addChildAt(int index, Component particle) {
        if (!(particle instanceof Particle))
            throw new IllegalArgumentException("May only add Particles to particle system.");

        super.addChildAt(index, particle);

        mDirty = true;
    }

    @Override
    public Particle removeChildAt(int index) {
        final Particle particle = (Particle) super.removeChildAt(index);

        if (particle != null)
            mDirty = true;

        return particle;
    }

    @Override
    public Particle getChild(int index) {
        return (Particle) super.getChild(index);
    }

    protected void drawChildren(Canvas canvas, float adjChildX, float adjChildY) {
        if (mOptimization == OPTIMIZE_STATIC_AMOUNT)
            drawParticlesStatic(canvas, adjChildX, adjChildY);
        else
            drawParticlesDynamic(canvas, adjChildX, adjChildY);
    }

    protected void drawParticlesStatic(Canvas canvas, float adjChildX, float adjChildY) {
        final long now = mTime;
        final int size = mChildren.size();

        // The array is rebuilt only when children were added or removed through the overridden
        // methods; other changes to mChildren make it stale.
        if (mDirty) {
            mDirty = false;

            ensureCapacity();
        }

        if (mUpdateInterval == UPDATE_EVERY_FRAME) {
            for (int i = 0; i < size; ++i) {
                Particle particle = mParticles[i];

                particle.update(now);
                particle.draw(canvas, adjChildX, adjChildY);
            }
        } else {
            // Reset updates if we are suspended or have time travelled
            if (mInternalTime < (now - 500) || mInternalTime > now)
                mInternalTime = now;

            // Runs whole intervals until the clock reaches or passes now. For example, a 16 ms
            // interval with a 40 ms gap runs 3 updates and ends 8 ms ahead.
            while (mInternalTime < now) {
                mInternalTime += mUpdateInterval;

                for (int i = 0; i < size; ++i) {
                    mParticles[i].update(mInternalTime);
                }
            }

            for (int i = 0; i < size; ++i) {
                mParticles[i].draw(canvas, adjChildX, adjChildY);
            }
        }
    }

    protected void drawParticlesDynamic(Canvas canvas, float adjChildX, float adjChildY) {
        final long now = mTime;
        final int size = mChildren.size();

        if (mUpdateInterval == UPDATE_EVERY_FRAME) {
            for (int i = 0; i < size; ++i) {
                Particle particle = (Particle) mChildren.get(i);

                particle.update(now);
                particle.draw(canvas, adjChildX, adjChildY);
            }
        } else {
            // Reset updates if we are suspended or have time travelled
            if (mInternalTime < (now - 500) || mInternalTime > now)
                mInternalTime = now;

            while (mInternalTime < now) {
                mInternalTime += mUpdateInterval;

                for (int i = 0; i < size; ++i) {
                    ((Particle) mChildren.get(i)).update(mInternalTime);
                }
            }

            for (int i = 0; i < size; ++i) {
                ((Particle) mChildren.get(i)).draw(canvas, adjChildX, adjChildY);
            }
        }
    }

    /** Create or update particle array. We don't use the arraylist internally */
    protected void ensureCapacity() {
        Particle[] particles = mParticles;
        final int size = mChildren.size();

        // If too small, grow; otherwise clear the unused tail
        if (particles == null || size > particles.length) {
            // About one third headroom: 9 children give an array of 14.
            particles = new Particle[(size / 3) + size + 2];
        } else if (size < particles.length) {
            // Clearing the unused tail keeps removed particles from staying referenced by the
            // array.
            Arrays.fill(particles, size, particles.length, null);
        }

        for (int i = 0; i < size; ++i) {
            particles[i] = (Particle) mChildren.get(i);
        }

        mParticles = particles;
    }

    protected long getTime() {
        return mTime;
    }

    /**
     * Drawing happens only in drawChildren, so the particle system draws nothing of its own.
     */
    @Override
    /** @hide */
    public void onDraw(Canvas canvas, float adjX, float adjY) {
       // onDraw() is not used for particle systems
    }

    /**
     * CAUTION! You should NEVER remove, add or change children of this list directly. Doing so will
     * cause inconsistencies with the UI Components core parental system. To manipulate children, use
     * Component.addChild(), Component.addChildAt() and Component.removeChildAt().<br><br>
     * The reason for this method is that it allows direct iteration over the children.
     * @return A list of this particle system's children.
     */
    public ArrayList<Component> getChildren() {
        return mChildren;
    }
}
