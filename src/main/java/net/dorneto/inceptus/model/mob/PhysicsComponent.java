/*
 * Holds a mob's velocity, acceleration, bounciness, friction and gravity as a value object. Each
 * setter copies the component, changes one field on the copy and returns it, leaving the receiver
 * as it was, so callers must keep the returned object. Copies share their Vec2D references. equals
 * compares the vectors with Vec2D.equals and the doubles with ==.
 */
package net.dorneto.inceptus.model.mob;

import java.io.Serializable;

import net.dorneto.gameutil.Vec2D;

public class PhysicsComponent implements Serializable {
  public static final double DEFAULT_GRAVITY = 0.023;

  private Vec2D velocity;
  private Vec2D acceleration;
  private double bounciness;
  private double friction;
  private double gravity;

  public PhysicsComponent() {
    // Velocity and acceleration start as one shared zero vector; bounciness and friction start at
    // 0.0.
    acceleration = velocity = new Vec2D(0, 0);
    gravity = DEFAULT_GRAVITY;
  }

  public PhysicsComponent(PhysicsComponent that) {
    // This is a shallow copy: the Vec2D objects are shared, not cloned.
    this.velocity = that.velocity;
    this.acceleration = that.acceleration;
    this.bounciness = that.bounciness;
    this.friction = that.friction;
    this.gravity = that.gravity;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof PhysicsComponent)) return false;
    PhysicsComponent that = (PhysicsComponent)other;

    // Because doubles are compared with ==, a NaN bounciness, friction or gravity makes a
    // component unequal even to itself.
    return this.velocity.equals(that.velocity) &&
      this.acceleration.equals(that.acceleration) &&
      this.bounciness == that.bounciness &&
      this.friction == that.friction &&
      this.gravity == that.gravity;
  }

  public Vec2D velocity() {
    return velocity;
  }

  public Vec2D acceleration() {
    return acceleration;
  }

  public double bounciness() {
    return bounciness;
  }

  public double friction() {
    return friction;
  }

  public double gravity() {
    return gravity;
  }

  public PhysicsComponent setVelocity(Vec2D velocity) {
    // A NaN in either coordinate throws before any copy is made, so (NaN, 1) leaves the receiver
    // unchanged. A null velocity throws NullPointerException here.
    if (Double.isNaN(velocity.x) || Double.isNaN(velocity.y))
      throw new RuntimeException("Velocity is NaN");
    PhysicsComponent p = new PhysicsComponent(this);
    p.velocity = velocity;
    return p;
  }

  public PhysicsComponent setAcceleration(Vec2D acceleration) {
    PhysicsComponent p = new PhysicsComponent(this);
    p.acceleration = acceleration;
    return p;
  }

  public PhysicsComponent setBounciness(double bounciness) {
    PhysicsComponent p = new PhysicsComponent(this);
    p.bounciness = bounciness;
    return p;
  }

  public PhysicsComponent setFriction(double friction) {
    PhysicsComponent p = new PhysicsComponent(this);
    p.friction = friction;
    return p;
  }

  public PhysicsComponent setGravity(double gravity) {
    PhysicsComponent p = new PhysicsComponent(this);
    p.gravity = gravity;
    return p;
  }
}
