package unnamed;

/**
 *  Board
 *  Holds the per-tile data of the current level: terrain type, spice amount,
 * region flags and the entity occupying each tile.
 */


public final class Board{
   
   static
   {
     Object key = new Object();
   }
   
   private byte[] terrain;              //terrain type per tile
   private byte[][] flags;
   private short[] spice;              //spice amount per tile
   private Entity[] occupants;                    //entity occupying each tile
   public int width, height;                           //board dimension = height x width

   public TileSink listener;                    //notified of tile changes

   private int[] bounds = new int[4];                                 //scratch rectangle used by canSpawn
   private Entity[] unitBuffer;
   
   /**
    * The flag storage stays unallocated here, so allocateFlags must run before setFlag, clearFlag
    * or getFlag is used.
    */
   public Board(int width, int height){
     this.width = width;
     this.height = height;
     occupants = new Entity[width *height];
     terrain = new byte[width*height];
     spice = new short[width*height];
     for(int i=0;i< occupants.length;i++)
       occupants[i] = null;
   }
   
   
   
   /**
    * Allocate the flag storage, count flags per tile
    */
   public final void allocateFlags(int count)
   {
     // Each tile gets count bytes, so every flag index passed later must lie in 0..count-1.
     flags = new byte[width*height][count];
   }
   
   //board stuff
   public final int getHeight(){
        return height;
   }
   public final int getWidth(){
        return width;
   }

   //terrain stuff
   public final byte getTerrain(int x, int y){
        // Off-board reads return -1, which matches none of the terrain codes tested in canBuild
        // and canSpawn, so those checks reject such tiles.
        if(!inBounds(x,y))
          return -1;
        return terrain[y*width+x];
   }

   public final short getSpice(int x, int y){
        // Off-board tiles read as spice 0, which findNearestSpice treats as unusable, so it never
        // returns a point off the board.
        if(!inBounds(x,y))
          return 0;
        return spice[y*width+x];
   }
   
   //sets the terrain type of a tile
   public final void setTerrain(int x, int y, byte value){
     if(!inBounds(x,y))
           return;
     
     // The listener is optional here, but setSpice, setFlag and clearFlag call it unchecked, so it
     // must be set before they run.
     if(listener != null)
       listener.setTerrain(x, y, value);

     terrain[width*y+x] = value;
   }
   
   public final boolean inBounds(int x,int y){
        boolean result = true;
        if(x < 0 || y < 0 ||
          x >= width || y >= height)
          result =  false;
        return result;
   }

   //spice amount of a tile
   public final void setSpice(int x, int y, short level){
        if(!inBounds(x,y))
          return;
        // Any non-positive level unregisters the block, while a block is registered only when the
        // tile goes from non-positive to positive.
        if(level <= 0)
          listener.setSpiceCell(x, y, false);              //blocks are registered or unregistered
        if(level > 0 && spice[y*width+x] <=0)
          listener.setSpiceCell(x, y, true);

        spice[y*width+x] = level;
   }


   public final void setFlag(int x, int y, int index){

        if(inBounds(x,y))
        {
          flags[y*width+x][index] = 1;
          listener.setSeen(x, y, index, (byte)1);
        }

   }

   public final void clearFlag(int x, int y, int index){

        if(inBounds(x,y))
        {
          flags[y*width+x][index] = 0;
          listener.setSeen(x, y, index, (byte)0);
        }

   }


   /**
    * No bounds check is made, so x and y must be on the board and flags allocated.
    */
   public final byte getFlag(int x, int y, int index){
          return flags[y*width+x][index];
   }

   final boolean canBuild(int x, int y, int build){
        Entity get = null;

        // Type 14 needs terrain 0 or 7 and is stopped only by a ground-layer entity of the same
        // kind.
        if(build == 14)
        {
          if((getTerrain(x,y) != 0) && getTerrain(x,y) != 7)
            return false;
          if((get = getUnit(x,y)) != null)   //if there is something
          {
            if(get.type == 0)                //if there is something on the ground
              if(get.subtype == 14)              //of the same kind
                return false;
          }
          return true;
        }


        // All other types need an empty on-board tile; terrain 5 takes only type 2, and terrain 4
        // takes only types 8, 9 and 10.
        if(inBounds(x,y) && getUnit(x,y) == null)
        {
          if((getTerrain(x,y) == 5) && build != 2)
            return false;
          if((getTerrain(x,y) == 4) && build != 8 && build != 9 && build != 10)
            return false;
          else
            return true;
        }

        return false;
   }



   /**
    * Can the building be placed here?
    * With allowedId == -1 the footprint must be free, and one of the player's
    * buildings must lie within 3 tiles.  Otherwise the footprint may only cover
    * entities whose id equals allowedId.  Returns false if the footprint
    * leaves the board or covers unsuitable terrain.
    */
   public final boolean canSpawn(int spawnType,int x, int y, int allowedId, Player u){
        Entity get = null;

        //building type 7 is capped at five
        if(spawnType == 7)
          if(u.buildingCounts[spawnType] >= 5)
             return false;

        if(Building.ageRequired[spawnType] > u.techLevel)
           return false;
        int race = u.race;
        if(allowedId == -1){
            // Type 1 may be placed over occupied tiles; every other type needs the whole footprint
            // free.
            for(int i = x; i< x + Building.alternateFootprints[spawnType][0]; i++)
               for(int j = y; j < y + Building.alternateFootprints[spawnType][1]; j++){
                  if(!inBounds(i,j)){
                    return false;
                  }

                  if(getTerrain(i,j) != 1 && getTerrain(i,j) != 3)
                        return false;
                  if(spawnType != 1 && getUnit(i,j) != null)
                    return false;
               }
            // For a 2x2 footprint at (5,5) the search box is left=2, top=2, right=10, bot=10. The
            // scan loops stop before right and bot. Off-board cells read as no unit and are
            // skipped.
            int extra = 3;
            int w = Building.alternateFootprints[spawnType][0];    //w = width in tiles
            int h = Building.alternateFootprints[spawnType][1];    //h = height in tiles
            int left = x - extra;
            int top = y - extra;
            int right = x+w+extra;
            int bot = y+h+extra;

            if(left < 0) left = 0;                       //border checks
            if(top < 0) top = 0;
            if(left > width-1) left = width-1;
            if(top > height-1) top = height-1;


            //scan the area around the footprint for one of the player's buildings
            bounds[0] = left;
            bounds[1] = top;
            bounds[2] = right;
            bounds[3] = bot;

            for(int i = bounds[0]; i< bounds[2]; i++){
               for(int j = bounds[1]; j< bounds[3]; j++){
                  if(getUnit(i,j) == null)
                    continue;
                  // Only layer 1 entities are counted, and any of them whose owner shares the
                  // player's race qualifies.
                  if(getUnit(i,j).type != 1)               //just buildings
                    continue;
                  if(getUnit(i,j).owner.race != race)
                   continue;

                  return true;
               }
            }
            return false;
        }else{
          for(int i = x; i< x + Building.alternateFootprints[spawnType][0]; i++)
               for(int j = y; j < y + Building.alternateFootprints[spawnType][1]; j++){
                  if(!inBounds(i,j))
                    return false;
                  if(getTerrain(i,j) != 1 && getTerrain(i,j) != 3)
                        return false;
                  // In this mode an occupant only blocks placement when its id differs from
                  // allowedId.
                  if((get = getUnit(i,j)) != null)
                    if(get.id != allowedId)
                       return false;
                }
        }
        return true;
   }




   public final Entity getUnit(int x, int y){
        if(!inBounds(x,y))
          return null;
        return occupants[y*width+x];
   }

   public final Entity[] getUnitsIn(int x, int y, int w, int h)
   {
     int i;
     // The returned array is shared and reused by later calls, so callers must copy what they need
     // to keep. It is emptied first, as a rectangle cut at the board's edge fills only a part.
     if(unitBuffer == null || unitBuffer.length != w*h)
       unitBuffer = new Entity[w*h];
     for(i=0;i< unitBuffer.length;i++)
       unitBuffer[i] = null;
     if(x < 0)
       x = 0;
     if(y < 0)
       y = 0;
     if(y+h > height)
       h = height-y;
     if(x+w >= width)
       w = width-x;

     for(i=0;i< h;i++)
       System.arraycopy(occupants,(y+i)*width+x,unitBuffer,i*w,w);


     return unitBuffer;
   }
   
   public final void setUnit(int x, int y, Entity unit){
     // No bounds check is made, so the caller must pass a tile on the board.
     occupants[width*y+x] = unit;
   }

   public final Point findNearestSpice(Point anchor, int stride, boolean general)
   {
     int x = anchor.x;
     int y = anchor.y;
     try{
       //search square rings of growing radius, up to 20 tiles out
       for(int r=1;r<=20;r++){
         for(int i=-r;i<=r;i++)
           if(getSpice(x+i,y-r) != 0 && getUnit(x+i,y-r) == null)
             return new Point(x+i,y-r);
         for(int i=-r;i<=r;i++)
           if(getSpice(x+i,y+r) != 0 && getUnit(x+i,y+r) == null)
             return new Point(x+i,y+r);
         for(int i=-r;i<=r;i++)
           if(getSpice(x+r,y+i) != 0 && getUnit(x+r,y+i) == null)
             return new Point(x+r,y+i);
         for(int i=-r;i<=r;i++)
           if(getSpice(x-r,y+i) != 0 && getUnit(x-r,y+i) == null)
             return new Point(x-r,y+i);
       }
     }catch(Exception e)
     {
       // Any exception is printed and the search returns null, just as when no free tile lies
       // within 20 rings.
       e.printStackTrace();
     }
     return null;
   }

}
