/*
 * Tracks one player's entities and counters and turns them into per-turn decisions. register and
 * unregister keep unitList, buildingList, carriers and the per-subtype counters in step as
 * entities come and go. Once a turn, updateTurn raises rounds, recomputes techLevel from
 * unitCounts through levelSteps, rebuilds factoryKinds and barracksKinds from LevelData.unitKinds,
 * and hands move orders to idle carriers picked by findClosestCarrier. Every method except
 * getHarvesterCount relies on lists that the constructor only creates when its argument is not 10.
 */
package unnamed;

/** Player.java
 *  Collection of all units, buildings and tasks of a single player, together
 * with the player's counters, tech level and the lists of units that can be made.
 */


public final class Player{
   /**
    * Raised by each constructor call, so each player's id is its creation index.
    */
   public static int playerCount = 0;                    //number of players created
   /**
    * Entry k is the tech step unlocked by owning building kind k. It is read from
    * Building.ageRequired when the class is initialised.
    */
   private static int[] levelSteps = {Building.ageRequired[0],0,Building.ageRequired[2]+1,Building.ageRequired[3]+1,3,Building.ageRequired[5],4,Building.ageRequired[7],Building.ageRequired[8],6,5,Building.ageRequired[11],Building.ageRequired[12]};     //for player, includes requirements before level up can happen
   /**
    * Creation index taken from playerCount, not the constructor argument, which is kept in race.
    */
   public int id;                               //player specific
   public int resources, spiceHarvested, unitsLost, unitsDestroyed, buildingsLost;
   public int buildingsDestroyed, spiceCapacity = 1000, power;
   public int race, techLevel;
   private int maxLevel = 6;

   public int[] unitCounts;
   public int[] buildingCounts;
   private int[] unitsMade;
   public int[] kindCounts;
   private int siegeCount;
   public ObjectList factoryKinds, barracksKinds;
   public int wonderCount;
   public ObjectList unitList, buildingList;
   public ObjectList carriers;

   /**
    * Starts at LevelData.superweaponCharges[race] and grows by one each turn while unitCounts[9]
    * is nonzero.
    */
   public int rounds;
   /**
    * Boxed copies of the LevelData.unitKinds entries in the same order, so factoryKinds and
    * barracksKinds hold these very Integer objects.
    */
   private Integer[] costs;
   public int waiting = 0;
   public int freeRepairPads = 0;
   public String name;

   public Player(int id){
        this.race = id;
        unitCounts = new int[20];
        buildingCounts = new int[20];
        kindCounts = new int[20];
        unitsMade = new int[20];
        this.id = playerCount;
        playerCount++;
        // For argument 10 the method stops here, so the lists and costs stay null and resources
        // and techLevel stay 0.
        if(id == 10)
          return;
        factoryKinds = new ObjectList();
        barracksKinds = new ObjectList();
        carriers = new ObjectList();
        resources = 2500;
        techLevel = 1;
        unitList = new ObjectList();
        buildingList = new ObjectList();
        rounds = LevelData.superweaponCharges[id];
        costs = new Integer[LevelData.unitKinds[id].length];
        for(int i=0;i< LevelData.unitKinds[id].length;i++)
           costs[i] = new Integer(LevelData.unitKinds[id][i]);
   }

   public final int getHarvesterCount(){
        return kindCounts[2];
   }

   /**
    * Counts entries of unitList whose subtype is 1; each entry is cast to Unit, so the list must
    * hold only Unit objects.
    */
   public final int countActive()
   {
     int count = 0;
     for(int i=0;i< unitList.count;i++)
     {
       Unit w;
       if((w = (Unit)unitList.get(i)).subtype == 1)
         count++;
     }
     return count;
   }


   public final void register(Entity unit)
   {
     // Type 0 goes to unitList, type 1 to buildingList, type 3 to carriers; any other type is
     // ignored.
     switch(unit.getType())
     {
       case 0:
         unitsMade[unit.subtype] += 1;
         unitList.add(unit);
         break;

       case 1:
         buildingCounts[unit.subtype]+=1;
         buildingList.add(unit);
         break;

       case 3:
         carriers.add(unit);
     }
   }

   public final void unregister(Entity unit)
   {
     switch(unit.getType())
     {
       case 0:
         kindCounts[unit.subtype]--;
         unitsMade[unit.subtype]--;
         unitList.remove(unit);
         break;

       case 1:
         buildingCounts[unit.subtype]--;
         unitCounts[unit.subtype]--;
         if(unit.subtype == 12)
           siegeCount -= 1;
         buildingList.remove(unit);
         break;

       case 3:
         // wonderCount only drops when the entity was actually in carriers.
         if(carriers.remove(unit))
           wonderCount--;
     }
   }


   final void updateTurn()
   {
     //////Age scoring
     if(unitCounts[9] != 0)
       rounds += 1;
     int highest = 0;
     // The inner pass runs levelSteps.length times so steps are climbed whatever their order. If
     // kinds with steps 2 and 1 are owned, the first pass skips step 2 while highest is 0, reaches
     // 1, and the second pass reaches 2. A step counts only if every step from 1 up to it is
     // owned.
     for(int i=0;i<levelSteps.length;i++)
     {
        for(int k=0;k<levelSteps.length;k++)
        if(unitCounts[k] != 0)
          if(highest == levelSteps[k]-1)
            highest = levelSteps[k];
     }
     techLevel = highest;
     if(techLevel > maxLevel)
       techLevel = maxLevel;




     /////Units that can be made
     factoryKinds.count = 0;
     // Setting count to 0 empties both lists while keeping their storage.
     barracksKinds.count = 0;

     for(int x=0;x< LevelData.unitKinds[race].length;x++)
     {
       // Adds unit kinds of class 1 or 2 that techLevel allows; kind 1 is also added below tech
       // level 4 whenever maxLevel is at least 4.
       if((Unit.ageRequired[LevelData.unitKinds[race][x]] <= techLevel &&
      (Unit.unitClass[LevelData.unitKinds[race][x]] == 2
      || Unit.unitClass[LevelData.unitKinds[race][x]] == 1))
      || (LevelData.unitKinds[race][x] == 1 && techLevel < 4 && maxLevel >=4))
         factoryKinds.add(costs[x]);
     }
     for(int x=0;x< LevelData.unitKinds[race].length;x++)
     {
       if(Unit.ageRequired[LevelData.unitKinds[race][x]] <= techLevel &&
       Unit.unitClass[LevelData.unitKinds[race][x]] == 0)
       {
         barracksKinds.add(costs[x]);
       }
     }


     /////Hand out orders to units
     for(int x=0;x< unitList.count;x++)
     {
       Unit whistle = (Unit)unitList.get(x);
       if(2 == whistle.subtype)
         if(unitCounts[3] > 0)
         {
                try{
           // A subtype 2 unit qualifies while it holds 800 or more harvest on command 2, or is on
           // command 3.
           if((whistle.harvest >= 800 &&
             whistle.command.type == 2)
             ||
             whistle.command.type == 3 && whistle.command.type != 12)
           {
             ObjectList t = carriers;
             if(t.count != 0)
             {
               Mover k = (Mover)findClosestCarrier(whistle.position);


               if(k != null && k.target == null && k.command.type == 0)
               {
                   // Command 12 is neither 2 nor 3, so the unit stops qualifying. The break below
                   // leaves the whole unit loop, so later units get no near-death or command 18
                   // handling this turn.
                   whistle.command.type = 12;
                   Order j = new Order();
                   j.target = new Point(0,0);
                   j.target.x = whistle.position.x;
                   j.target.y = whistle.position.y;
                   j.type = 1;
                   k.assignOrder(j);
                   //only one such assignment per turn
                   break;
               }
             }
           }
                }catch(Exception e)
                {
                  // Failures here are printed and the loop goes on with the next unit.
                  System.out.println("Player: "+id+" Unit:"+whistle+" Base:"+whistle.refinery);
                  e.printStackTrace();
                }
         }
         Mover k;
         if(whistle.nearDeath && freeRepairPads != 0){
           if(!whistle.carried && whistle.health > 0){
             k = (Mover)findClosestCarrier(whistle.position);
             if(k != null){
               if(k.target == null){
                 Order j = new Order();
                 j.target = new Point(0,0);
                 j.target.x = whistle.position.x;
                 j.target.y = whistle.position.y;
                 j.type = 1;
                 k.assignOrder(j);

               }
             }
           }
         }
         // The unit switches to command 12 only when a carrier was found; otherwise it is tried
         // again next turn.
         if(whistle.command.type == 18)
         {
           k = (Mover)findClosestCarrier(whistle.position);
           if(k != null){
             System.out.println("SEnd");
             Order j = new Order();
             j.target = new Point(0,0);
             j.target.x = whistle.position.x;
             j.target.y = whistle.position.y;
             j.type = 1;
             k.assignOrder(j);
             whistle.command.type = 12;
           }
         }
     }
     // Only carriers that are idle (command 0) and hold a subtype 2 target get an order.
     int count = carriers.count;
     //idle tasks with a kind 2 target send it back to its base or anchor
     for(int x=0;x< count;x++)
     {
       Mover t = (Mover)carriers.get(x);
       if(t.target == null || t.target.subtype != 2 || t.command.type != 0)
         continue;
       Order quit = new Order();
       quit.target = new Point(0,0);
       // A target holding 800 or more with a refinery is taken to the refinery position offset by
       // (2,1); otherwise it is taken back to its own command target, which must then be set.
       if(t.target.harvest >= 800 && t.target.refinery != null)
       {
        quit.target.x = (t.target.refinery.position.x+2);
        quit.target.y = (t.target.refinery.position.y+1);
       }
       else{
          quit.target.x = (t.target.command.target.x);
          quit.target.y = (t.target.command.target.y);
       }
       quit.type = 1;
       t.assignOrder(quit);
     }
   }


   /**
    * Picks the idle, untargeted, non-consequent carrier with the smallest squared distance. Ties
    * keep the earlier list entry because the test is strict. It returns null when none qualifies
    * or all lie at squared distance 100000 or more.
    */
   public final Mover findClosestCarrier(Point position){
     Mover result = null;
     //nearest idle, untargeted, non-looping task by squared distance
     int shortest = 100000;

     for(int i=0;i< carriers.count;i++){
        Mover m = (Mover)carriers.get(i);
        if(m.command.type != 0)
          continue;
        if(m.target != null)
          continue;
        if(m.consequent)
          continue;

        int dist = m.position.distanceSquared(position);
        if(dist < shortest){
          shortest = dist;
          result = m;
        }
     }

    return result;
   }



}
