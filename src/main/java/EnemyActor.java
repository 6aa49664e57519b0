/**
 * Configures an enemy whose skin comes from the level's zako03 image and animation, built once on
 * first reset and kept across resets. It faces toward target2 on the x axis and turns off its shot
 * and sword rules while state2 is 4.
 */
public final class EnemyActor extends Enemy
{
    public EnemyActor( NinjaStage ninjastage )
    {
         super( ninjastage );
         reset();
    }

    public final void reset()
    {
        if( skin == null )
        {
             skin = new SpriteSheet();
             skin.image = level.zako03Image;
             skin.load( level.zako03Anim );
        }
        
        super.reset();
        scoreValue = 500;
        shotRule = 2;
        aggroRange = 52;
        cooldownLimit = 30;
        cooldownTimer = 30;
        maxSpeed = 1;
        walkSpeed = 0;
    }
   
    public final void updateDirection()
    {
        if( x > target2.x )
        {
             renderMode = 8;
        }
       
        else
        {
             renderMode = 2;
        }
    }
   
    public final void update()
    {
        super.update();
        // Both rules are reassigned every tick, so the state-4 shutdown lasts only while state2
        // stays 4.
        if( state2 == 4 )
        {
             shotRule = 0;
             swordRule = 0;
        }
       
        else
        {
             shotRule = 2;
             swordRule = 1;
        }
    }
   
    public final void startCharge()
    {
    }
}
