/**
 * Runs a projectile-like actor that uses the level's feidao skin and is flagged as a missile. Each
 * update ends it at once in state 2 or 3; otherwise it refreshes data, walks, faces its horizontal
 * velocity, counts ticks while its shooter is alive, then moves, updates direction flags and tests
 * collisions, in that order. resolveCollisions recomputes four bits of prevState from
 * directionFlags.
 */
public final class PlayerActor extends Enemy
{  
    public PlayerActor( NinjaStage ninjastage )
    {
         super( ninjastage );
         reset();
    }

    public final void update()
    {
        if( state == 3 )
        {
             ended = true;
             return;
        }
        
        if( state == 2 )
        {
             ended = true;
             return;
        }
      
        // startWalk runs every tick, before the facing check reads velocityX.
        refreshData();
        startWalk();
        if( velocityX > 0 )
        {
             renderMode = 2;
        }
        
        else if( velocityX < 0 )
        {
             renderMode = 8;
        }
        
        // The timer runs only while shooter is set, not ended and not in state 3.
        if( shooter != null && !shooter.isEnded() && shooter.state != 3 )
        {
             // At tick 10 the horizontal velocity flips; at tick 19 the counter resets and the
             // actor ends, so the count never goes past 19.
             idleTicks++;
             if( idleTicks == 10 )
             {
                  velocityX = -velocityX;
             }
             else if( idleTicks == 19 )
             {
                   idleTicks = 0;
                  ended = true;
             }
            
             else if( idleTicks == 40 )
             {
                   idleTicks = 0;
                   ended = true;
             }
        }
      
        // Collision bits are recomputed after the move and flag update, so they reflect the new
        // position.
        advance();
        updateDirectionFlags();
        resolveCollisions();
    }
    
    public final void reset()
    {
        if( skin == null )
        {
             skin = new SpriteSheet();
             skin.image = level.feidaoImage;
             skin.load( level.feidaoAnim );
        }
        
        super.reset();
        shotRule = 3;
        swordRule = 1;
        missile = true;
        maxSpeed = 12;
        idleTicks = 0;
        // Starting the walk here makes a freshly reset actor move on its first update.
        startWalk();
    }
    public final boolean isEnded()
    {
         return ended;
    }
    public final void resolveCollisions()
    {
        // Each bit is cleared first so a direction not flagged this tick never keeps a stale hit;
        // bit 8 uses findTileLeft, bit 2 findBlockingTileX, bit 1 findTileYUp and bit 4 findTileY,
        // each against its own frame slots.
        prevState &= ~8;
        int i;
      
        if( ( directionFlags & 8 ) != 0 && ( i = findTileLeft( bufferA, frameSlotsA ) ) != -1 )
        {
             prevState |= 8;
        }
        prevState &= ~2;
        if( ( directionFlags & 2 ) != 0 )
        {
              if( ( i = findBlockingTileX( bufferA, frameSlotsB ) ) != -1 )
                   prevState |= 2;
        }
        prevState &= ~1;
        if( ( directionFlags & 1 ) != 0 )
        {
              if( ( i = findTileYUp( bufferA, frameSlotsC ) ) != -1 )
                   prevState |= 1;
        }
        prevState &= ~4;
        if( ( directionFlags & 4 ) != 0 )
        {
              if( ( i = findTileY( bufferA, frameSlotsD ) ) != -1 )
                    prevState |= 4;
        }
    }
  
    public final void startCharge()
    {
      
    }
   
    public final void release()
    {
        super.release();
        // Dropping the shooter stops the tick counter in update, which requires a non-null
        // shooter.
        shooter = null;
    }

    public Enemy shooter;
    /**
     * Ticks counted since reset while the shooter is alive.
     */
    public byte idleTicks;
}
