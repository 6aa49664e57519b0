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
             skin.image = Ninja.enemyImage;
             skin.setAnimation( Ninja.enemyAnim );
        }
        
        super.reset();
        // reset sets cooldownTimer equal to cooldownLimit, so the first cooldown starts full.
        damage = 500;
        hitType = 2;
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
        // In state2 4 the enemy neither deals nor takes hits; every other state restores hit type
        // 2.
        if( state2 == 4 )
        {
             hitType = 0;
             canHit = 0;
        }
       
        else
        {
             hitType = 2;
             canHit = 1;
        }
    }
   
    public final void startCharge()
    {
    }
}
