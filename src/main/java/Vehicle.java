/**
 * Moves one vehicle on a track using fixed-point numbers with 8 fraction bits, and reacts to tile
 * collisions and to contact with other vehicles. The heading has 48 steps. applyHeading turns the
 * heading and speed into a velocity through the TrackData.stepX/stepY tables, and also picks the
 * body sprite sequence and its mirroring. The speed methods move speed toward targetSpeed or
 * maxSpeed and spend or refill energy, and most of them re-apply the heading. Each tick,
 * advancePosition moves the vehicle by the current velocity and shifts a three-stage velocity
 * pipeline (current, pending, saved). render draws the body and the effect sprite owned by the
 * ActorController, and release tears that controller down.
 */
public final class Vehicle {
    /**
     * Raised by every constructor. No shown code lowers it.
     */
    private static int instanceCount;

    public final int slot;
    private short typeCode;
    private byte flagByte;

    private byte laneByte;
    private byte mode;

    /**
     * Position in fixed point: the pixel is the value shifted right by 8. For example, xFixed 2560
     * is x 10.
     */
    private int xFixed;
    private int yFixed;
    /**
     * Current velocity, added to the position in advancePosition.
     */
    private int velX;
    private int velY;
    /**
     * Velocity computed by applyHeading. It becomes the current velocity at the next
     * advancePosition.
     */
    private int pendingVelX;
    private int pendingVelY;
    /**
     * Copy of the last velocity computed by applyHeading. It refills the pending stage after each
     * advance.
     */
    private int savedVelX;
    private int savedVelY;

    /**
     * heading / 2, from 0 to 23. It indexes the sprite sequence and the per-direction tables.
     */
    public int headingHalf;
    /**
     * Kept between 0 and 47 by applyHeading.
     */
    private int heading;
    /**
     * Forward speed is pushed to at least 120 by the speed helpers, and brake leaves reverse speed
     * at -75.
     */
    public int speed;
    private int maxSpeed;
    private int targetSpeed;
    public int accel;
    private int decel;
    /**
     * Capped at 25600. boost spends it, while advancePosition and steer refill it.
     */
    public int energy;

    public short pose;
    private int tag;
    public boolean active;
    public Sprite body;
    private ActorController renderer;
    /**
     * Four x,y pairs describing one probe shape, rebuilt by fillHitBox before every overlap test.
     */
    private int[] hitBox;
    /**
     * Set to 6 by vehicle contact and lowered by one on every advancePosition.
     */
    protected int frames;

    public boolean turning;
    /**
     * Results of the two probes in the last sampleCollision call.
     */
    private int[] hitSamples;

    /**
     * The byte argument is not used. Velocities stay zero until a heading or speed method calls
     * applyHeading.
     */
    public Vehicle(short typeCode, byte unused, int slot) {
        this.maxSpeed = 855;
        this.targetSpeed = 750;
        this.accel = 9;
        this.decel = 24;
        this.hitBox = new int[8];
        this.hitSamples = new int[2];
        this.mode = 0;
        ++instanceCount;
        this.slot = slot;
        this.typeCode = typeCode;
        this.xFixed = 0;
        this.yFixed = 0;
        this.pendingVelX = 0;
        this.pendingVelY = 0;
        this.savedVelX = 0;
        this.savedVelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.speed = 0;
        this.heading = 6;
        // Heading 6 starts at headingHalf 3, but the sprite sequence stays 0 until applyHeading
        // runs.
        this.headingHalf = this.heading / 2;
        this.energy = 25600;
        this.laneByte = 0;
        this.mode = 0;
        this.flagByte = 0;
        // Sprite.acquire is called for the type before the body sprite of that type is created.
        Sprite.acquire(this.typeCode);
        final Sprite body;
        (body = new Sprite(this.typeCode)).offsetX = 0;
        body.offsetY = 0;
        body.paletteOffset = this.laneByte;
        body.flipped = 0;
        if (body.getFrameCount() > 0) {
            body.frameBit = 0;
        }
        body.setSequence(0);
        this.body = body;
        this.body.paletteOffset = 0;
        this.pose = 0;
        this.renderer = new ActorController((short) 4);
    }

    /**
     * Takes a full 48-step heading and sets speed to 0, so the computed velocity is zero.
     */
    public final void setHeading(final int n) {
        this.applyHeading(n, 0);
    }

    public final void setHeadingKeepSpeed(final int n) {
        this.applyHeading(n, this.speed);
    }

    /**
     * After this the controller is gone, so showEffect returns at once.
     */
    public final void release() {
        this.renderer.applyFlags();
        this.renderer = null;
    }

    public final int getX() {
        return this.xFixed >> 8;
    }

    public final int getY() {
        return this.yFixed >> 8;
    }

    public final int getDx() {
        return this.velX >> 8;
    }

    public final int getDy() {
        return this.velY >> 8;
    }

    public final int getDxFixed() {
        return this.velX;
    }

    public final int getDyFixed() {
        return this.velY;
    }

    /**
     * Position one tick of n steps ahead, in pixels. The velocity is first divided by
     * 2^ticksAhead. For example, xFixed 2560, velX 512, ticksAhead 1 and n 1 give (2560 + 256) >>
     * 8 = 11.
     */
    public final int projectX(final int n) {
        return this.xFixed + (this.velX >> RaceScreen.ticksAhead) * n >> 8;
    }

    /**
     * Both arguments are ignored. The position is advanced by a third of one tick's step.
     */
    public final int getBaseX(final int n, final int n2) {
        return this.xFixed + ((this.velX / 3) >> RaceScreen.ticksAhead) >> 8;
    }

    public final int projectY(final int n) {
        return this.yFixed + (this.velY >> RaceScreen.ticksAhead) * n >> 8;
    }

    public final int getBaseY(final int n, final int n2) {
        return this.yFixed + ((this.velY / 3) >> RaceScreen.ticksAhead) >> 8;
    }

    public final void setPosition(final int n, final int n2) {
        this.xFixed = n << 8;
        this.yFixed = n2 << 8;
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(final int tag) {
        this.tag = tag;
    }

    /**
     * 0 hides the effect, 1 and 5 show that layer, and 2 shows a layer from ImageDecoder.random(2,
     * 4). Other values do nothing.
     */
    public final void showEffect(final int effect) {
        if (this.renderer == null) {
            return;
        }
        switch (effect) {
            case 0: {
                this.renderer.setLayer(0);
                this.renderer.setEnabled(false);
                return;
            }
            case 1:
            case 5: {
                this.renderer.setLayer(effect);
                this.renderer.setPosition(0, 0);
                this.renderer.setEnabled(true);
                this.renderer.tick();
                break;
            }
            case 2: {
                final int nextRandom = ImageDecoder.random(2, 4);
                this.renderer.setLayer(nextRandom);
                this.renderer.setPosition(0, 0);
                this.renderer.setEnabled(true);
                this.renderer.tick();
                return;
            }
        }
    }

    public final void setSpeedScale(final int n, final int n2) {
        // Multiplies before dividing to keep precision. For example, with RaceScreen.maxSpeed 800,
        // a ratio of 3/4 gives 600. The velocity is not updated until applyHeading runs.
        this.speed = RaceScreen.maxSpeed * n / n2;
    }

    public final void setSpeedLimits(final int targetSpeed, final int maxSpeed) {
        this.targetSpeed = targetSpeed;
        this.maxSpeed = maxSpeed;
        // Changing the limits also refills energy to full.
        this.energy = 25600;
    }

    public final void setTargetSpeed(final int n, final int n2) {
        this.targetSpeed = RaceScreen.maxSpeed * n / n2;
    }

    /**
     * Adds accel scaled by n/n2. A ratio above one may reach maxSpeed, and otherwise speed is
     * capped at targetSpeed. The velocity is not recomputed.
     */
    public final void accelerate(final int n, final int n2) {
        this.speed += n * this.accel / n2;
        if (n > n2) {
            if (this.speed >= this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
        } else if (this.speed > this.targetSpeed) {
            this.speed = this.targetSpeed;
        }
    }

    public final void decelerate() {
        // Uses the same speed rule as updateSpeed but does not recompute the velocity.
        if (this.speed == this.targetSpeed) {
            return;
        }
        if (this.speed > this.targetSpeed) {
            // Above the target, speed drops by only a quarter of accel per call.
            this.speed -= this.accel / 4;
            return;
        }
        this.speed += this.accel;
        if (this.speed > -120 && this.speed <= 0) {
            this.speed = 0;
        }
        // Speeds from 1 to 119 jump to 120. For example, from 0 with accel 9, speed becomes 9 and
        // then 120.
        if (this.speed > 0 && this.speed < 120) {
            this.speed = 120;
        }
        if (this.speed > this.targetSpeed) {
            this.speed = this.targetSpeed;
        }
    }

    /**
     * Moves speed one step toward targetSpeed, then rebuilds the velocity at the current heading.
     * It returns accel.
     */
    public final int updateSpeed() {
        if (this.speed == this.targetSpeed) {
            return this.accel;
        }
        if (this.speed > this.targetSpeed) {
            this.speed -= this.accel / 4;
        } else {
            this.speed += this.accel;
            if (this.speed > -120 && this.speed <= 0) {
                this.speed = 0;
            }
            if (this.speed > 0 && this.speed < 120) {
                this.speed = 120;
            }
            if (this.speed > this.targetSpeed) {
                this.speed = this.targetSpeed;
            }
        }
        this.applyHeading(this.heading, this.speed);
        return this.accel;
    }

    public final boolean boost() {
        this.energy -= RaceScreen.boostEnergy();
        // When energy runs out it is clamped to 0, a normal speed step runs instead, and the call
        // returns false.
        if (this.energy <= 0) {
            this.energy = 0;
            this.updateSpeed();
            return false;
        }
        // Already at maxSpeed, it returns true without recomputing the velocity.
        if (this.speed == this.maxSpeed) {
            return true;
        }
        if (this.speed < this.targetSpeed) {
            // Below the target the step is doubled. For example, speed 700, target 750 and accel 9
            // give 718.
            this.speed += 2 * this.accel;
        } else {
            this.speed += this.accel;
        }
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
        if (this.speed < 120) {
            this.speed = 120;
        }
        this.applyHeading(this.heading, this.speed);
        return true;
    }

    public final void easeOff() {
        if (this.speed > this.targetSpeed) {
            this.speed -= this.accel / 4;
            this.applyHeading(this.heading, this.speed);
        }
    }

    public final void slowDown(final int n, final int n2) {
        // Only acts above the floor n2. For example, speed 300, n 2, decel 24 and floor 240 give
        // 252.
        if (this.speed > n2) {
            this.speed -= n * this.decel;
            this.speed = ((this.speed > n2) ? this.speed : n2);
        }
    }

    public final void brake(final int n, final int n2) {
        this.slowDown(n, n2);
        // Forward speeds under 120 stop. Any negative result ends at -75, because -120 is then
        // raised to -75.
        if (this.speed >= 0 && this.speed < 120) {
            this.speed = 0;
        }
        if (this.speed > -120 && this.speed < 0) {
            this.speed = -120;
        }
        if (this.speed < -75) {
            this.speed = -75;
        }
        this.applyHeading(this.heading, this.speed);
    }

    public final void reset() {
        this.savedVelX = 0;
        this.savedVelY = 0;
        this.pendingVelX = 0;
        this.pendingVelY = 0;
        this.velX = 0;
        this.velY = 0;
        this.speed = 0;
        // accel is also zeroed, so later speed steps add nothing until accel is set again.
        this.accel = 0;
    }

    public final void setBodyVisible(final boolean enabled) {
        this.body.setEnabled(enabled);
    }

    /**
     * Turns by n of the 48 steps and keeps the current speed.
     */
    public final void addHeading(final int n) {
        this.heading += n;
        this.applyHeading(this.heading, this.speed);
    }

    public final void triggerCrash(final byte b) {
        // The argument is ignored. The crash frame lasts until render clears frameBit.
        this.body.frameBit = 1;
    }

    public final void steer(final int n) {
        // Turns by two of the 48 steps per unit of n.
        this.heading += n << 1;
        final int savedVelX = this.savedVelX;
        final int savedVelY = this.savedVelY;
        this.applyHeading(this.heading, this.speed);
        // Puts the old velocity back as pending while savedVel holds the new one. The turn
        // therefore reaches the velocity one advancePosition later, giving a drift.
        this.pendingVelX = savedVelX;
        this.pendingVelY = savedVelY;
        this.energy += RaceScreen.driftEnergy();
        if (this.energy > 25600) {
            this.energy = 25600;
        }
    }

    public final void chaseTarget(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n - (this.xFixed >> 8);
        final int n6 = n2 - (this.yFixed >> 8);
        int n7;
        int i;
        // Converts the angle to the target to degrees with *360/255, then takes the first table
        // slot whose threshold is not below it.
        for (n7 = (ImageDecoder.angleOf(n6, n5) * 360 / 255), i = 0; TrackData.angleThresholds[i] < n7; ++i) {}
        final int n8 = TrackData.steerSteps[i];
        int n9 = 0;
        if (n8 < this.headingHalf) {
            n9 = -1;
        }
        if (n8 > this.headingHalf) {
            n9 = 1;
        }
        // A gap of more than 12 of the 24 directions reverses the turn to take the short way. For
        // example, target 20 and headingHalf 2 give a turn of -1, wrapping through 0 to 23.
        if (Math.abs(n8 - this.headingHalf) > 12) {
            n9 = -n9;
        }
        if (n3 > 0 && n9 != 0) {
            // Turning while n3 is positive also sheds speed, with a floor of 240.
            this.slowDown(n3, 240);
        }
        this.addHeading(n9 * n4);
    }

    public final void faceTarget(final int n, final int n2) {
        final int n3 = n - (this.xFixed >> 8);
        final int n4 = n2 - (this.yFixed >> 8);
        int n5;
        int i;
        for (n5 = (ImageDecoder.angleOf(n4, n3) * 360 / 255), i = 0; TrackData.angleThresholds[i] < n5; ++i) {}
        final int n6;
        // The table step is in the 24-direction scale, so it is doubled before the heading is set.
        this.applyHeading((n6 = TrackData.steerSteps[i]) << 1, this.speed);
        // The new velocity takes effect immediately, skipping the pending stage.
        this.velX = this.pendingVelX;
        this.velY = this.pendingVelY;
    }

    private void applyHeading(int heading, final int speed) {
        // Only one wrap is applied, so callers must stay within -48 to 95. For example, -1 becomes
        // 47 and 48 becomes 0.
        if (heading < 0) {
            heading += 48;
        }
        if (heading > 47) {
            heading -= 48;
        }
        this.heading = heading;
        this.headingHalf = heading / 2;
        this.speed = speed;
        final long n = (TrackData.stepX[this.heading] * this.speed << 3) / 31;
        final long n2 = (TrackData.stepY[this.heading] * this.speed << 3) / 31;
        this.pendingVelX = (int)(n / 10L >> 2);
        this.pendingVelY = (int)(n2 / 10L >> 2);
        // At these four headings the y part is set from the x part to exactly half of it, and x is
        // set back to twice y. For example, heading 6 with x 301 gives y -151 and x 302.
        switch (this.heading) {
            case 6: {
                this.pendingVelY = -(this.pendingVelX + 1 >> 1);
                this.pendingVelX = -2 * this.pendingVelY;
                break;
            }
            case 18: {
                this.pendingVelY = this.pendingVelX + 1 >> 1;
                this.pendingVelX = 2 * this.pendingVelY;
                break;
            }
            case 30: {
                this.pendingVelY = -(this.pendingVelX + 1 >> 1);
                this.pendingVelX = -2 * this.pendingVelY;
                break;
            }
            case 42: {
                this.pendingVelY = this.pendingVelX + 1 >> 1;
                this.pendingVelX = 2 * this.pendingVelY;
                break;
            }
        }
        // Only sequences 0 to 12 are used. Higher directions reuse the mirror image, so
        // headingHalf 18 shows sequence 6 flipped.
        if (this.headingHalf > 12) {
            this.body.setSequence(24 - this.headingHalf);
            this.body.flipped = 1;
        }
        else {
            this.body.setSequence(this.headingHalf);
            this.body.flipped = 0;
        }
        this.body.advance();
        this.savedVelX = this.pendingVelX;
        this.savedVelY = this.pendingVelY;
    }

    /**
     * Tests two probe points one tick ahead, with offsets taken from sampleOffsets[headingHalf]
     * pairs 0 and 2. It returns the OR of both results and ignores n.
     */
    public final int sampleCollision(final TileMap trackMap, final int n) {
        int n2 = 0;
        for (int i = 0; i < 3; i += 2) {
            final int collisionAt = trackMap.collisionAt(this.projectX(1) + TrackData.sampleOffsets[this.headingHalf][i], this.projectY(1) + TrackData.sampleOffsets[this.headingHalf][i + 1]);
            n2 |= collisionAt;
            this.hitSamples[i >> 1] = collisionAt;
        }
        return n2;
    }

    /**
     * Builds a four-point shape from trackPoints[headingHalf] around the position one tick ahead.
     * 10 and 5 use the first and second four points, 2 and 1 keep the front pair with halfway
     * points behind it, and 8 and 4 keep the rear pair with halfway points in front of it. Other
     * codes leave the box unchanged.
     */
    private void fillHitBox(final int n, final int n2) {
        switch (n) {
            case 2: {
                this.hitBox[0] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][0];
                this.hitBox[1] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][1];
                this.hitBox[2] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][2];
                this.hitBox[3] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][3];
                this.hitBox[4] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][2] + RaceScreen.trackPoints[this.headingHalf][4]) / 2;
                this.hitBox[5] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][3] + RaceScreen.trackPoints[this.headingHalf][5]) / 2;
                this.hitBox[6] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][0] + RaceScreen.trackPoints[this.headingHalf][6]) / 2;
                this.hitBox[7] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][1] + RaceScreen.trackPoints[this.headingHalf][7]) / 2;
                return;
            }
            case 1: {
                this.hitBox[0] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][8];
                this.hitBox[1] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][9];
                this.hitBox[2] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][10];
                this.hitBox[3] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][11];
                this.hitBox[4] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][10] + RaceScreen.trackPoints[this.headingHalf][12]) / 2;
                this.hitBox[5] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][11] + RaceScreen.trackPoints[this.headingHalf][13]) / 2;
                this.hitBox[6] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][8] + RaceScreen.trackPoints[this.headingHalf][14]) / 2;
                this.hitBox[7] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][9] + RaceScreen.trackPoints[this.headingHalf][15]) / 2;
                return;
            }
            case 10: {
                this.hitBox[0] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][0];
                this.hitBox[1] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][1];
                this.hitBox[2] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][2];
                this.hitBox[3] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][3];
                this.hitBox[4] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][4];
                this.hitBox[5] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][5];
                this.hitBox[6] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][6];
                this.hitBox[7] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][7];
                return;
            }
            case 8: {
                this.hitBox[0] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][0] + RaceScreen.trackPoints[this.headingHalf][6]) / 2;
                this.hitBox[1] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][1] + RaceScreen.trackPoints[this.headingHalf][7]) / 2;
                this.hitBox[2] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][2] + RaceScreen.trackPoints[this.headingHalf][4]) / 2;
                this.hitBox[3] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][3] + RaceScreen.trackPoints[this.headingHalf][5]) / 2;
                this.hitBox[4] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][4];
                this.hitBox[5] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][5];
                this.hitBox[6] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][6];
                this.hitBox[7] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][7];
                return;
            }
            case 4: {
                this.hitBox[0] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][8] + RaceScreen.trackPoints[this.headingHalf][14]) / 2;
                this.hitBox[1] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][9] + RaceScreen.trackPoints[this.headingHalf][15]) / 2;
                this.hitBox[2] = this.projectX(1) + (RaceScreen.trackPoints[this.headingHalf][10] + RaceScreen.trackPoints[this.headingHalf][12]) / 2;
                this.hitBox[3] = this.projectY(1) + (RaceScreen.trackPoints[this.headingHalf][11] + RaceScreen.trackPoints[this.headingHalf][13]) / 2;
                this.hitBox[4] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][12];
                this.hitBox[5] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][13];
                this.hitBox[6] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][14];
                this.hitBox[7] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][15];
                return;
            }
            case 5: {
                this.hitBox[0] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][8];
                this.hitBox[1] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][9];
                this.hitBox[2] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][10];
                this.hitBox[3] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][11];
                this.hitBox[4] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][12];
                this.hitBox[5] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][13];
                this.hitBox[6] = this.projectX(1) + RaceScreen.trackPoints[this.headingHalf][14];
                this.hitBox[7] = this.projectY(1) + RaceScreen.trackPoints[this.headingHalf][15];
                return;
            }
        }
    }

    public final boolean resolveCollision(final Vehicle vehicle) {
        boolean b = false;
        // This shape 1 is tested against the other's shape 2. On overlap the vehicles turn one
        // step apart and take the new velocities at once.
        this.fillHitBox(1, 1);
        vehicle.fillHitBox(2, 1);
        if (ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox)) {
            this.addHeading(1);
            this.applyHeading(this.heading, this.speed);
            this.velX = this.pendingVelX;
            this.velY = this.pendingVelY;
            vehicle.addHeading(-1);
            vehicle.applyHeading(vehicle.heading, vehicle.speed);
            vehicle.velX = vehicle.pendingVelX;
            vehicle.velY = vehicle.pendingVelY;
            this.frames = (vehicle.frames = 6);
            return true;
        }
        // The mirrored test turns each vehicle the opposite way.
        this.fillHitBox(2, 1);
        vehicle.fillHitBox(1, 1);
        if (ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox)) {
            this.addHeading(-1);
            this.applyHeading(this.heading, this.speed);
            this.velX = this.pendingVelX;
            this.velY = this.pendingVelY;
            vehicle.addHeading(1);
            vehicle.applyHeading(vehicle.heading, vehicle.speed);
            vehicle.velX = vehicle.pendingVelX;
            vehicle.velY = vehicle.pendingVelY;
            this.frames = (vehicle.frames = 6);
            return true;
        }
        // Combines the half shapes 8 and 4 with the other's shapes 2 and 1. Any overlap among the
        // four pairs counts as contact.
        this.fillHitBox(8, 1);
        vehicle.fillHitBox(2, 1);
        b |= ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox);
        this.fillHitBox(4, 1);
        b |= ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox);
        vehicle.fillHitBox(1, 1);
        b |= ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox);
        this.fillHitBox(8, 1);
        if (b |= ImageDecoder.arraysOverlap(this.hitBox, vehicle.hitBox)) {
            this.speed += this.accel / 2;
            // Each reduced speed is the speed less three times decel. For example, 604 and 500
            // with decel 24 give 532 and 428, and the other vehicle is set to 428.
            final int n = this.speed - 3 * this.decel;
            final int n2 = vehicle.speed - 3 * vehicle.decel;
            int n3;
            if (n < n2) {
                n3 = n;
            }
            else {
                n3 = n2;
            }
            vehicle.applyHeading(vehicle.heading, n3);
            vehicle.velX = vehicle.pendingVelX;
            vehicle.velY = vehicle.pendingVelY;
            int i = 0;
            if (this.heading != vehicle.heading) {
                if (n < n2) {
                    i = -1;
                }
                else {
                    i = 1;
                }
                // The turn is one step toward the faster reduced speed, reversed when the gap
                // exceeds 24. Equal headings give no turn. In the example the gap of 104 makes the
                // turn -1.
                if (Math.abs(n - n2) > 24) {
                    i = -i;
                }
            }
            this.addHeading(i);
            this.velX = this.pendingVelX;
            this.velY = this.pendingVelY;
            return true;
        }
        return false;
    }

    public final void advancePosition() {
        // Moves by the current velocity divided by 2^ticksAhead, then shifts the pipeline: current
        // takes pending, and pending takes saved.
        this.xFixed += this.velX >> RaceScreen.ticksAhead;
        this.yFixed += this.velY >> RaceScreen.ticksAhead;
        this.velX = this.pendingVelX;
        this.velY = this.pendingVelY;
        this.pendingVelX = this.savedVelX;
        this.pendingVelY = this.savedVelY;
        --this.frames;
        // Each tick refills 60 energy, capped at 25600.
        this.energy += 60;
        if (this.energy > 25600) {
            this.energy = 25600;
        }
    }

    public final void setHeadingAndSpeed(final int n, final int n2) {
        int n3;
        // Takes a heading in the 24-direction scale and does nothing when heading and speed are
        // unchanged.
        if (n << 1 != this.heading || n2 != this.speed) {
            this.applyHeading(n3 = n << 1, n2);
            this.xFixed = this.pendingVelX;
            this.yFixed = this.pendingVelY;
        }
    }

    public final void render(final Graphics graphics, final int n, final int n2) {
        // n and n2 are the screen offset of the track origin. The body and the effect are drawn at
        // the same pixel.
        this.body.paint(n + (this.xFixed >> 8), n2 + (this.yFixed >> 8));
        this.renderer.sprite.paint(n + (this.xFixed >> 8), n2 + (this.yFixed >> 8));
        this.renderer.tick();
        // Clearing frameBit here means triggerCrash shows for one rendered frame.
        this.body.frameBit = 0;
    }
}
