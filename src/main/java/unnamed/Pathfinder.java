/*
 * Builds a short path of unit steps between two tiles by running two greedy walkers from the start
 * toward the goal for 30 rounds, each taking at most one step per round. When a walker's direct
 * step is not buildable it tries other directions through a static direction cycle, up to 8 tries:
 * the forward walker calls advance and the back walker calls retreat. findPath keeps one walker's
 * step list, which callers read with nextStep until isComplete is true.
 */
package unnamed;

public final class Pathfinder 
{	
	/**
	 * Eight neighbour offsets in order around a tile, starting at (0,-1). directionCycle is static
	 * and shared by all calls, so each attempt resets it with setIndex.
	 */
	private static int[][] DIRECTIONS = {{0,-1}, {1,-1}, {1,0}, {1,1}, {0,1}, {-1,1}, {-1,0}, {-1,-1}};
	private static FrameCycler directionCycle = new FrameCycler(Pathfinder.DIRECTIONS);
	
	private ObjectList<Step> forwardSteps = new ObjectList<Step>();
	private ObjectList<Step> backSteps = new ObjectList<Step>();
	private boolean forward;
	
	/**
	 * nextStep increments before reading, so the first call returns step 0. isComplete turns true
	 * once step lastIndex has been returned; with 3 steps, that is after the third call.
	 */
	private int stepIndex = -1;
	private int lastIndex = 0;
	
	private Pathfinder(){}
	
	private void addStep(Step s, boolean fwd)
	{
		if(fwd)
			forwardSteps.add(s);
		else
			backSteps.add(s);
	}
	
	public final Step nextStep()
	{
		stepIndex++;
		return (forward ? forwardSteps.get(stepIndex) : backSteps.get(stepIndex)); 
	}
	
	public final boolean isComplete()
	{
		if(stepIndex == lastIndex)
			return true;
		else
			return false;
	}
	
	public static Pathfinder findPath(Board board, int x1, int y1, int x2, int y2, int buildType)
	{
		// Returns null for a zero-length request.
		if(x2 == x1 && y2 == y1)
		{
			System.out.println("fuck");
			return null;
		}
		
		Pathfinder p = new Pathfinder();
		int f_currentX = x1;
		int b_currentX = x1;
		int f_currentY = y1;
		int b_currentY = y1;
		int done = 0;
		int bdone = 0;
		
		for(int i = 0; i < 30; i++)
		{			
			int nextDeltaX = 0;
			int nextDeltaY = 0;
			
			int deltaX = f_currentX - x2;
			int deltaY = f_currentY - y2;
			
			// Each axis moves one tile toward the goal, so the first try is the diagonal or
			// straight step that shrinks both differences.
			if(deltaX > 0) 		nextDeltaX = -1;
			if(deltaX < 0) 		nextDeltaX = 1;
			if(deltaY > 0) 		nextDeltaY = -1;
			if(deltaY < 0) 		nextDeltaY = 1;
			
			// find potential candidate
			int cycleReps = 0;
			while(cycleReps < 8 && done == 0)
			{
				int nextDelta[] = {nextDeltaX, nextDeltaY};
				
				directionCycle.setIndex(Searches.indexOfPair(Pathfinder.DIRECTIONS, nextDeltaX, nextDeltaY));
				
				if(board.canBuild(f_currentX + nextDelta[0], f_currentY + nextDelta[1], buildType))
				{
					f_currentX += nextDeltaX;
					f_currentY += nextDeltaY;
					p.addStep(new Step(nextDeltaX, nextDeltaY), true);
					
					if(f_currentX == x2 && f_currentY == y2)
						done = 1;
					
					break;
				}
				// A step onto the goal itself is recorded even when canBuild rejects that tile.
				if(f_currentX + nextDelta[0] == x2 && f_currentY + nextDelta[1] == y2)
				{
					p.addStep(new Step(nextDeltaX, nextDeltaY), true);
					done = 1;
					break;
				}
				else
				{
					directionCycle.advance();
					int[] nextDirection = directionCycle.current();
					nextDeltaX = nextDirection[0];
					nextDeltaY = nextDirection[1];
					cycleReps++;
				}
			}
			// reverse
			nextDeltaX = 0;
			nextDeltaY = 0;
			
			deltaX = b_currentX - x2;
			deltaY = b_currentY - y2;
			
			if(deltaX > 0) 		nextDeltaX = -1;
			if(deltaX < 0) 		nextDeltaX = 1;
			if(deltaY > 0) 		nextDeltaY = -1;
			if(deltaY < 0) 		nextDeltaY = 1;
			
			// find potential candidate
			cycleReps = 0;
			// Mirrors the forward search from the same start tile, differing only in turning with
			// retreat.
			while(cycleReps < 8 && bdone == 0)
			{
				int nextDelta[] = {nextDeltaX, nextDeltaY};
				
				directionCycle.setIndex(Searches.indexOfPair(Pathfinder.DIRECTIONS, nextDeltaX, nextDeltaY));
				
				if(board.canBuild(b_currentX + nextDelta[0], b_currentY + nextDelta[1], buildType))
				{
					b_currentX += nextDeltaX;
					b_currentY += nextDeltaY;
					p.addStep(new Step(nextDeltaX, nextDeltaY), false);
					
					if(b_currentX == x2 && b_currentY == y2)
						bdone = 1;
					
					break;
				}
				if(b_currentX + nextDelta[0] == x2 && b_currentY + nextDelta[1] == y2)
				{
					p.addStep(new Step(nextDelta[0], nextDelta[1]), false);
					bdone = 1;
					break;
				}
				else
				{
					directionCycle.retreat();
					int[] nextDirection = directionCycle.current();
					nextDeltaX = nextDirection[0];
					nextDeltaY = nextDirection[1];
					cycleReps++;
				}
			}
		}
		
		Step lastForwardStep = null;
		if(p.forwardSteps.count != 0)
			lastForwardStep = p.forwardSteps.get(p.forwardSteps.count - 1);
		Step lastBackStep = null;
		if(p.backSteps.count != 0)
			lastBackStep = p.backSteps.get(p.backSteps.count - 1);
		
		int forwardDist = (lastForwardStep == null ? 10000 : ((lastForwardStep.dx - x2) * (lastForwardStep.dx - x1) + (lastForwardStep.dy - y2) * (lastForwardStep.dy - y2)));
		int backDist = (lastBackStep == null ? 10000 : ((lastBackStep.dx - x2) * (lastBackStep.dx - x1) + (lastBackStep.dy - y2) * (lastBackStep.dy - y2)));
		
		// With no step from either walker there is no path.
		if(lastBackStep == null && lastForwardStep == null)
			return null;
		
		// The condition reduces to the forward list being shorter, so ties keep the back walker's
		// steps. lastIndex is the index of the final kept step.
		if((forwardDist <= backDist && p.forwardSteps.count < p.backSteps.count) || p.forwardSteps.count < p.backSteps.count)
		{
			p.forward = true;
			p.lastIndex = p.forwardSteps.count - 1;
		}
		else
		{
			p.forward = false;
			p.lastIndex = p.backSteps.count - 1;
		}
		return p;
	}
}
