/*
 * Models one warship on a square battle grid: its stats, turn state, movement, ramming, gunfire,
 * repair, computer-controlled turns and drawing. The ship's position, facing and state drive
 * everything, and `render` picks a picture for each state value while blocking loops call
 * `repaintNow` and `delay`. Shared static scratch data links the methods: `scanTargets` fills
 * `targets` before `countTargets`, `pickTarget` or `findTarget` read it, and those set `lastScore`
 * and `lastDirection` before `attackEnemy` and `renderEffect` use them. The static `map` must be
 * set before any method that draws, moves or rolls random numbers.
 */
package JWar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//-----------------------------------------------------------------------------
//FILE:      Ship.java
//CONTENTS:  一艘军舰 。                                                                 
//------------------------------------------------------------------------------

public class Ship {
  /**
   * Each row pairs a display line in slot 0, rebuilt by `refreshInfo`, with its fixed label in
   * slot 1; `drawInfoPanel` shows the slot 0 strings.
   */
  static String[][] infoLabels={{"","国家:"},{"","类型:"},{"","状态:"},{"","管带:"},{"","勇气:"},{"","智力:"},
  							 {"","装甲:"},{"","机动:"},{"","弹药:"},{"","攻击力:"},{"","攻击距离:"},{"","训练度:"}};
           
  protected int armor,maxArmor;
  protected int mobility,maxMobility;
  /**
   * Three weapon groups whose indexes match `slotOffsets` and `targets`; a zero attack makes
   * `scanTargets` skip that group.
   */
  protected int[] attack={0,0,0},attackRange={0,0,0};
  protected int ammo;
  protected int courage,intelligence,training;
  protected int reserve;
  /**
   * Greater than zero while the captain lives; it gates repair, and `attackEnemy` can set it to 0.
   */
  protected int alive;
  /**
   * Turns of disorder left: while above zero the ship cannot plan moves and `previewDamage`
   * returns 0, and `refreshTurn` counts it down.
   */
  protected int confusion;
  private String shipName,shipType;
  private String captain;
  protected int col,row;
  protected int facing; 
  protected int nation;
  /**
   * Values used here: 0 sunk or removed, 1 ready, 2 hidden, 3 done for the turn, 4 choosing a
   * move, 5 moving, 6 sinking, 7 firing, 8 hit by a shell, 9 missed by a shell.
   */
  protected int state; 
  /**
   * Cycles 0 to 8 in `advanceFrame`; frames 5 to 8 draw the second hull picture.
   */
  protected int animFrame=0;
  /**
   * Hold the destination cell while moving, but pixel coordinates while this ship is being shot
   * at, as `attackEnemy` stores them.
   */
  protected int targetCol,targetRow;
  /**
   * Animation counter shared by moving (1 to 4), sinking, repair and shell frames; `render` reads
   * it as a sprite index.
   */
  protected int step;
  /**
   * Repair amount drawn as "+n" above the ship while greater than zero.
   */
  protected int damagePopup=0;
  static Battle map; 
  static final int SPRITE_0=  0;
  static final int SPRITE_1=  1;
  static final int SPRITE_2=  2;
  static final int SPRITE_3=  3;
  static final int SPRITE_4=  4;
  static final int SPRITE_5=  5;
  static final int SPRITE_6=  6;
  static final int SPRITE_7=  7;
  static final int SPRITE_8=  8;
  static final int SPRITE_9=  9;
  
  /**
   * Each entry gives a source rectangle as x, y, width, height, and some carry two more values
   * read by `map.drawSpriteRect`; hull and arrow rows are indexed by facing 0 to 7.
   */
  static int[][][] sprites={
    //hull by facing, first animation frame
    {
      {72,37,26,19,13,9},
      {33,21,20,26},
      {0,47,16,28},
      {32,47,20,25},
      {81,0,25,18,13,9},
      {0,0,20,22},
      {0,22,16,25,8,12},
      {40,0,20,21},
    },
    //hull by facing, second animation frame
    {
      {72,56,26,19,12,9},
      {53,21,20,26},
      {16,47,16,28},
      {52,47,20,25},
      {80,18,26,18,13,10},
      {20,0,20,22},
      {16,22,17,25,10,12},
      {60,0,21,21},
    },
    //direction arrows, first blink frame
    {
      {21,75,11,11},
      {32,81,10,10},
      {0,75,11,11},
      {41,81,10,10},
      {11,75,11,11},
      {41,72,10,10},
      {0,85,11,11},
      {32,72,10,10},
    },
    //direction arrows, second blink frame
    {
      {21,86,11,11},
      {51,82,10,10},
      {70,75,11,11},
      {60,81,10,10},
      {11,86,11,11},
      {60,72,10,10},
      {80,75,11,11},
      {51,72,10,10},
    },
    //sinking frames
    {
      {146,60,20,20},
      {146,40,20,20},
      {146,20,20,20},
      {146,0, 20,19},
    },
    //info panel tile and scroll marks
    {
      {108,54,18,18,0,0},
      {99,37,7,10,0,10},
      {73,21,7,10,0,10},
      {73,31,7,6,0,10},
      {92,75,13,13,13,13},
    },
    //confusion marker frames
    {
      {121,78,12,18,6,16},
      {133,78,12,17,6,15},
    },
    //nation markers, then the target marker
    {
      {32,91,8,7,0,0},
      {39,91,8,7,0,0},
      {46,91,8,7,0,0},
      {53,91,8,7,0,0},
      {61,91,10,7,0,0},
    },
    //menu cursor frames
    {
      {146,79,18,11},
      {146,90,18,8},
      {95,88,18,10},
    },
    //shell frames
    {
      {98,47,5,5},
      {98,52,7,8},
      {98,60,9,11},
    },
    //hit frames
    {
      {98,60,9,11,5,10},
      {70,86,9,12,5,11},
      {79,87,8,11,4,10},
      {87,88,8,10,4,9},
    }
  };
  
  /**
   * Unit steps indexed by facing: 0 is +col, 2 is -row, 4 is -col and 6 is +row, with odd entries
   * diagonal, so adding 2 turns a quarter and adding 4 reverses.
   */
  private static int[][] directions={{1,0},{1,-1},{0,-1},{-1,-1},{-1,0},{-1,1},{0,1},{1,1}};
  /**
   * One row per search depth in `planMoves`; row 0 holds the live options read by `moveTo` and
   * `renderPlanned`, and -1 marks a blocked option.
   */
  private static int[][] moveChoices={{-1,-1,-1,-1},{-1,-1,-1,-1},{-1,-1,-1,-1},{-1,-1,-1,-1}};
  /**
   * The four move options relative to facing: one step below it (7 is -1 mod 8), straight on, one
   * step above it, and reverse.
   */
  private static int[] scanOffsets={7,0,1,4};
  private static int lastScore=0,lastDirection=0;
  
   
  
  
  /**
   * Sizes the menu from the item with the most characters, takes its pixel width plus 24 for the
   * cursor and centres the box. For example, a 14-pixel font gives a 16-pixel line height, and
   * five items give a height of 84.
   */
  static void drawMenu(Graphics gc,String[] menuItems){
	Font f=gc.getFont();
    int width,maxIndex,height,lineHeight,i,color;
    int left,top;
    
    for (maxIndex=0,width=menuItems[0].length(),i=1;i<menuItems.length;i++)
      if (width<menuItems[i].length()) {width=menuItems[maxIndex=i].length();}
    width=f.stringWidth(menuItems[maxIndex])+24;
    lineHeight=f.getHeight()+2;height=lineHeight*menuItems.length+4;
    left=(GameScreen.screenWidth-width)>>1;top=(GameScreen.screenHeight-height)>>1;
    
    Battle.drawFrame(gc,left,top,width,height,0x7f000000);
    for( top+=2,i=0;i<menuItems.length;i++,top+=lineHeight){
      color=0xefefef;
      // Uses `enabled` by item index, so a menu may have at most as many items as `enabled` has
      // entries.
      if(enabled[i]==false) color=0x7f7f7f;
      if(i==selected){
        // `animTick` runs 0 to 5 in `handleKey`, so shifting by one picks cursor frame 0, 1 or 2.
        int[] data=sprites[8][animTick>>1];
        map.drawSpriteRect(gc,left+(data[2]>>1)+2,top+(lineHeight>>1),data);
        color=0xffff80;
      }
      GameScreen.drawText(menuItems[i],left+22,top+1,gc,color,0x101010);
    }
  }
  
  /**
   * Steps through the items and wraps past either end, skipping disabled ones; `count` is the last
   * valid index, not a length. For example, index 4, direction 1 and count 4 give 5, which wraps
   * to 0.
   */
  static int nextEnabled(int index,int direction,int count){
    do{
      if ((index=index+direction)<0) {index=count;}
      else if(index>count) {index=0;}
    }while(enabled[index]==false);
    return index;
  } 
  
  /**
   * Returns `selected`+1 when one of the confirm codes arrives and 0 otherwise, so 0 means nothing
   * was chosen.
   */
  static int handleKey(int keyCode,int count){
    int fire=0;
    // Each key press advances the cursor animation; `animTick` 5 gives (5+1)>>1 = 3, which is not
    // below 3, so it wraps to 0.
    if (animTick+1>>1<sprites[8].length) animTick++;
    else animTick=0;
    switch(keyCode){ 
      case -2: selected=nextEnabled(selected,1,count);break;
      case -1: selected=nextEnabled(selected,-1,count);break;
      case -5:case -10:case -7: fire=(selected+1);
    }
    return fire;
  }
  
  static void resetMenu(){
    for (int i=0;i<menuItems.length;i++) {enabled[i]=true;}
    selected=0;
    animTick=0;
  }
  
  /**
   * Walks `range` cells along `dir`, starting one cell from the ship, and reports whether the
   * given cell is among them.
   */
  private boolean isInRange(int col,int row,int dir,int range){
    int dCol=directions[dir][0],dRow=directions[dir][1];
    int x=this.col+dCol,y=this.row+dRow;
    
    for (int i=0;i<range;i++,x+=dCol,y+=dRow){
      if ((col==x)&&(row==y)) return true;
    } 
    return false;
  }
  
  /**
   * Returns the attack times training times courage of the last group whose arc covers the cell,
   * because each match replaces the score rather than adding to it. For example, attack 30,
   * training 50 and courage 60 give 90000, which `attackEnemy` divides by 10000 to get 9.
   */
  int previewDamage(int col,int row){
    if ((state==0)||(confusion>0)||(ammo<=0)) return 0;
    int score=0;
    for (int group=0;group<attackRange.length;group++){
      for (int dir=0;dir<slotOffsets[group].length;dir++){
        if (isInRange(col,row,(facing+slotOffsets[group][dir])%8,attackRange[group])) 
          score=attack[group]*training*courage;
        }
    }
    return score;
  } 
  
  /**
   * For each group and firing slot, stores the nearest enemy along that arc or null; with no ammo
   * every slot is cleared.
   */
  private void scanTargets(Ship[][] enemies,int col,int row,int facing){
    if (ammo<=0){
      for (int i=0;i<enemies.length;i++)
        for (int j=0;j<enemies[i].length;enemies[i][j++]=null);
      return;
    }
    for (int group=0;group<attackRange.length;group++)
      for (int dir=0;dir<slotOffsets[group].length;dir++)
        if (attack[group]==0) enemies[group][dir]=null;
        else enemies[group][dir]=findShipAt(col,row,(facing+slotOffsets[group][dir])%8,
                                  attackRange[group],nation);
  }
  
  /**
   * Refuses a ship that has already acted, fills `targets`, enables attack when any target exists
   * and repair when the captain lives and armour is down, then selects the first enabled command.
   */
  boolean openActions(){
    if(state==3) return false;
    scanTargets(targets,col,row,facing);
    enabled[0]=countTargets()>0;
    enabled[1]=((alive>0)&&(armor<maxArmor));
    for (selected=0;selected<enabled.length;selected++)
      if(enabled[selected]) break;
    animTick=0;
    state=1; 
    return true;
  }
  
  /**
   * Only meaningful after `scanTargets`, since it counts the shared `targets` table.
   */
  static int countTargets()
  {
    int count=0;
    for (int i=0;i<targets.length;i++){
      for (int j=0;j<targets[i].length;j++){
        if(targets[i][j]!=null) count++;
      }
    }
    return count;
  }
  
  /**
   * Returns the first ship of the other side along the line, so nearer ships hide farther ones.
   */
  static Ship findShipAt(int col,int row,int dir,int range,int nation){
    int dx=directions[dir][0],dy=directions[dir][1];
    // the range counts from the next cell, as isInRange does
    for (int i=0;i<range;i++){
      col+=dx;row+=dy;
      // 1-nation swaps between sides 0 and 1.
      Ship ship=map.findUnitAt(col,row,1-nation);
      if (ship!=null) return ship;
    }
    return null;
  }
  
  /**
   * When confusion runs out, maximum mobility drops for good to half, rounded up with a minimum of
   * 1: 3 becomes 2, and 1 stays 1.
   */
  void refreshTurn(){
    state=1; 
    if(confusion>0){
      if((--confusion)==0){
        maxMobility=(maxMobility+1)>>1;
        if(maxMobility<1) maxMobility=1;
      }
    }
    mobility=maxMobility;
  }
  
  /**
   * Makes one step with option 0 to 3 from `moveChoices[0]`, ramming any ship in the way, and
   * returns true only when the ship is left planning further moves.
   */
  boolean moveTo(int option,GameScreen view){
    int dir=moveChoices[0][option];
    // A blocked option moves nothing but returns true, so the caller keeps planning.
    if (dir<0) return true;
    // the fourth option backs up and keeps the facing
    if (option!=3) facing=dir;
    targetCol=col+directions[dir][0];targetRow=row+directions[dir][1];
    // Passing -1 looks for a ship of either side, so friendly collisions also go through `engage`.
    Ship other=map.findUnitAt(targetCol,targetRow,-1);
    if (other!=null){
      state=1; engage(other,view);
      if (state==0) return false;
      // The rammed ship survived, so this ship stays in its cell and its turn ends.
      if (other.state!=0){ 
        state=3;return false;
      }
    }
    // State 5 makes `render` slide the hull: step 1 to 4 draws it 1/5 to 4/5 of the way, and the
    // cell changes only after the loop.
    state=5;mobility--;
    for (step=1;step<5;step++){
    	view.repaintNow();
    	view.delay(100);
    }
    col=targetCol;row=targetRow;
    // The rammed ship sank, so this ship takes its cell and ends its turn.
    if (other!=null) {state=3;return false;}
    // A 1 in 200 roll runs the ship aground: armour falls to 90%, confusion is 5 and movement
    // ends.
    if ((Math.abs(map.random.nextInt())%200)==1){
      armor=(armor*90)/100;confusion=5;
      state=3;mobility=0;
      map.showMessage("ACA"+shipName+"号不慎触礁，陷入严重混乱中。",6);
      return false;
    }
    // With moves left, rescan the options and stay in planning.
    if (mobility>0){planMove(false);return true;}
    state=1;return false;
  }
  
  /**
   * Resolves a ram. The angle factor is 10 for opposite facings, 20 for a side-on hit and 15
   * otherwise, and force starts as the smaller of own armour and target armour times 10 divided by
   * that factor. For example, own armour 100, target armour 120 and a side-on hit give force 60,
   * which is not crushing. Then (60+300)>>2 = 90, and with a hit roll of 80 this ship takes 72.
   * The target receives 90*20/10+1 = 181, which is at least 120, so it sinks.
   */
  private void engage(Ship target,GameScreen gView){
    int relativeFacing=((target.facing-facing)<0)?(target.facing-facing+8):(target.facing-facing),armorFactor,
        angleFactor=(relativeFacing==4)?10:((relativeFacing==2)||(relativeFacing==6))?20:15,
        force=Math.min(armor,(target.armor*10)/angleFactor),
        hitFactor=70+(Math.abs(map.random.nextInt())%31);
    // Crushed when the target's scaled armour reaches this ship's armour; the full amount then
    // sinks it.
    boolean crushed=force>=armor; 
    
    if (crushed) takeDamage(force,gView);
    else{
      force=(force+armor*3)>>2;
      takeDamage(force*hitFactor/100,gView);
      // Only side 0 gains courage from ramming, capped at 100.
      if (nation==0){
        if ((courage+=5)>100) courage=100;
      }
    }
    armorFactor=90+(Math.abs(map.random.nextInt())%20);
    force=force*angleFactor/10+1;
    if (force>=target.armor) target.takeDamage(force,gView);
    else target.takeDamage(force*armorFactor/100,gView);
    String message="ACA"+((nation==target.nation)?(shipName+"号与"+target.shipName+"号不慎相撞。"):
      (shipName+"号英勇地向"+target.shipName+"号撞去。"));
    // A survivor of the ram becomes confused, and the other ship gets 4 turns of confusion when
    // this one sinks.
    if (isSunk()) {message+=shipName+"沉没了。";target.confusion=4;}
    else {message+=shipName+"极度混乱。";confusion=6;}
    message+=(target.isSunk())?(target.shipName+"沉没了。"):(target.shipName+"极度混乱。");
    map.showMessage(message,6);
  }
  
  /**
   * Damage equal to or above the armour sinks the ship: the result goes to `map.addResult`, the
   * sinking frames play at 200 ms each in state 6, and the state ends at 0.
   */
  private void takeDamage(int amount,GameScreen gView){
    if (amount>=armor){
      armor=0;
      state=6;map.addResult(nation,maxArmor);
      for (step=0;step<sprites[4].length;step++)
      { 
    	  gView.repaintNow();
    	  gView.delay(200);
      }
      state=0;
    }
    else armor-=amount;
   
  }
  
  /**
   * Acts only in ready or moving states and when not confused, switches to state 4 when any move
   * exists, refreshes `targets`, and resets `selected`, which the arrow blink uses.
   */
  boolean planMove(boolean scanOnly){
    int options=0;
    switch(state){
      case 1:case 5:
        if ((mobility<=0)||(confusion>0)) return false;
        if ((options=scanMoves(col,row,facing,scanOnly,moveChoices[0]))>0) state=4;
        scanTargets(targets,col,row,facing);
        selected=0;return options>0;
    }
    return false;
  }
  
  /**
   * Fills `options` with the absolute direction of each open option or -1, and returns how many
   * are open; reverse and scan-only checks pass -1 to `canMoveTo`, and the others pass 0.
   */
  private static int scanMoves(int col,int row,int facing,boolean scanOnly,int[] options){
    int count=0;
    for (int dir=0;dir<scanOffsets.length;dir++){
      int moveDir=(facing+scanOffsets[dir])%8;
      int x=col+directions[moveDir][0],y=row+directions[moveDir][1];
      boolean nextAvailable=map.canMoveTo(x,y,scanOnly?-1:((dir==3)?-1:0));
      if (nextAvailable) {count++;}
      options[dir]=nextAvailable?moveDir:-1;
    }
    return count;
  }

  /**
   * Hidden ships (state 2) are skipped by `render` and `update`.
   */
  void setVisible(boolean active){
    state=active?1:2;
  }
  
  void deactivate(){
    animFrame=0;state=0;
  }
  
  private void advanceFrame(){
    if (animFrame<8) animFrame++;
    else animFrame=0;
  }
  
  void update(){
    switch(state){
      case 0:case 2:return;
      case 1:case 3:advanceFrame();break;
      // While planning, the shared `selected` flips to 1 at frame 3 and back to 0 at frame 5, and
      // `renderPlanned` draws arrow set 2+`selected`, so the arrows blink.
      case 4:
        advanceFrame();
        if (animFrame==3) selected=1;
        else if (animFrame==5) selected=0;
    }
  }
  
  /**
   * Also true after `deactivate`, since that sets state 0 too.
   */
  boolean isSunk(){
    return state==0;
  }
  
  /**
   * Layout of `data`: 0 armour, 1 mobility, 2 to 4 attack, 5 to 7 range, 8 ammo, 9 courage, 10
   * intelligence, 11 reserve, 12 training; `text` holds name, type and captain.
   */
  void init(int[] data,String[] text,int facing,int nation,int col,int row){
    state=1;damagePopup=0;confusion=0; 
    this.col=col;this.row=row;this.nation=nation;this.facing=facing;
    maxArmor=armor=data[0];maxMobility=mobility=data[1];
    attack[0]=data[2];attack[1]=data[3];attack[2]=data[4];
    attackRange[0]=data[5];attackRange[1]=data[6];attackRange[2]=data[7];
    ammo=data[8];courage=data[9];intelligence=data[10];reserve=data[11];training=data[12];
    shipName=text[0];shipType=text[1];captain=text[2];  
    // Any non-null captain string has a length of at least 0, so `alive` becomes 1.
    alive=(captain.length()>=0)?1:0; 
  }
  
  void render(Graphics gc){
    int baseFrame=0;
    if((state==0)||(state==2)) return;
    // Cells outside the visible area are not drawn.
    if (!map.isInside(col,row,false)) return;
    int x=map.cellToPixel(col,true),y=map.cellToPixel(row,false);
      switch(state){
        case 1: case 3: {
        	if (animFrame>4) baseFrame++;
            map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
            if(confusion>0){
              // The confusion marker switches picture every 4 animation frames.
              map.drawSpriteRect(gc,x,y,sprites[6][(animFrame/4)%2]);
            }
            drawArmorBar(gc,x,y,baseFrame);
            break;
        } 
	case 4:{
		if (animFrame>4) baseFrame++;
		map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
		renderPlanned(gc,x,y);
		// Shows the target marker when any enemy lies in an arc.
		if(countTargets()>0) map.drawSpriteRect(gc,x-8,y-8,
				  sprites[7][4]);
	       break;
	}
	case 5:{
		int endX=map.cellToPixel(targetCol,true),endY=map.cellToPixel(targetRow,false);
		x+=((endX-x)*step)/5;y+=((endY-y)*step)/5;
		map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
		// The arrow sits 19 pixels out on straight facings and 14 on diagonals; 14 times root 2 is
		// about 20, so the distances nearly match.
		int dx=(facing%2==0)?19:14;
		map.drawSpriteRect(gc,x+(directions[facing][0]*dx),y+(directions[facing][1]*dx),
	                   sprites[2][facing]);
		break;
	}
	case 6:{
		  map.drawSpriteRect(gc,x,y,sprites[4][step]);
		  break;
	}
	case 7:{
		  map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
		  renderEffect(gc,x,y);
		  break;
	}
	case 8:{
		  map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
	      // `targetCol` and `targetRow` are already pixel coordinates here.
	      map.drawSpriteRect(gc,targetCol,targetRow,sprites[10][step]);
	      break;
	}
	case 9:{
	      map.drawSpriteRect(gc,targetCol,targetRow,sprites[4][step]);
	      map.drawSpriteRect(gc,x,y,sprites[baseFrame][facing]);
	      break;
	}
     }//SWITCH
    // The popup rises one pixel for each repair frame.
    if (damagePopup>0)   GameScreen.drawText(("+"+damagePopup),x-10,y-10-step,gc,0xffff80,0x1f1f1f); 
  }
  
  void renderInfo(Graphics gc){
    if (state==0) return;
    int lineHeight=1+gc.getFont().getHeight(),x=1,y=1;
    
    // When the ship is drawn in the top 60 pixels, the info box moves to the bottom of the screen.
    if (map.cellToPixel(row,false)<60) y=GameScreen.screenHeight-2-2*lineHeight;
    x=map.drawSprite(gc,x,y,nation+2);
    GameScreen.drawText(shipName+"("+shipType+")-"+armor+"/"+mobility,x,y,gc,0xfaf8ce,0x101010);
    // A dead captain's name is drawn in red.
    GameScreen.drawText(captain,x,y+lineHeight,gc,(alive>0)?0xfaf8ce:0xff7f7f,0x101010);
  }
  
  /**
   * Draws the shell frame 9 pixels out on straight directions or 7 on diagonals, toward
   * `lastDirection`.
   */
  private void renderEffect(Graphics gc,int baseX,int baseY){
    int dir=lastDirection;
    int dx=(dir%2==0)?9:7;
    baseX+=directions[dir][0]*dx;baseY+=directions[dir][1]*dx;
    map.drawSpriteRect(gc,baseX,baseY,sprites[9][step]);
  }
  
  private void renderPlanned(Graphics gc,int baseX,int baseY){
    for (int i=0;i<moveChoices.length;i++){
      int dir=moveChoices[0][i];
      if (dir<0) continue;
      int arrows=2+selected;int dx=(dir%2==0)?19:14;
      map.drawSpriteRect(gc,baseX+directions[dir][0]*dx,
                         baseY+directions[dir][1]*dx,sprites[arrows][dir]);
    }
  }
  
  /**
   * Needs `text` to hold at least 13 slots. It returns the text colour: white for side 0, red for
   * side 1, and each channel halved when the ship is sunk, so 0xff0000 becomes 0x7f0000.
   */
  int fillInfo(String[] text){
    int fgColor=0xffffff;
    
    text[0]=shipName+"号";
    text[1]=(nation==0)?"大清":"日本";
    if (nation==1) fgColor=0xff0000; text[2]=shipType;
    text[3]=(state==0)?"沉没":(confusion>0)?("混乱("+confusion+")"):"正常";
    fgColor=(state!=0)?fgColor:(((fgColor>>16)>>1)<<16)|(((((fgColor>>8)&255)>>1)<<8))|
            ((fgColor&255)>>1);
    text[4]=captain;if(alive<=0) text[4]+="(阵亡)";
    text[5]=""+courage;text[6]=""+intelligence;
    text[7]=""+armor+"/"+maxArmor;text[8]=""+mobility+"/"+maxMobility;
    text[9]=""+ammo;
    text[10]=""+attack[0]+"/"+attack[1]+"/"+attack[2];
    text[11]=""+attackRange[0]+"/"+attackRange[1]+"/"+attackRange[2];
    text[12]=""+training;
    selected=0;
    
    return fgColor;
  }
  
  /**
   * Rebuilds the display strings of the shared `infoLabels` for this ship and resets the scroll
   * position.
   */
  void refreshInfo(){
    infoLabels[0][0]=infoLabels[0][1]+((nation==0)?"大清":"日本");
    infoLabels[1][0]=infoLabels[1][1]+shipType;
    infoLabels[2][0]=infoLabels[2][1]+((confusion>0)?("混乱("+confusion+")"):"正常");
    infoLabels[3][0]=infoLabels[3][1]+captain;
    if(alive<=0) infoLabels[3][0]+="(阵亡)";
    infoLabels[4][0]=infoLabels[4][1]+courage;
    infoLabels[5][0]=infoLabels[5][1]+intelligence;
    infoLabels[6][0]=infoLabels[6][1]+armor+"/"+maxArmor;
    infoLabels[7][0]=infoLabels[7][1]+mobility+"/"+maxMobility;
    infoLabels[8][0]=infoLabels[8][1]+ammo;
    infoLabels[9][0]=infoLabels[9][1]+attack[0]+"/"+attack[1]+"/"+attack[2];
    infoLabels[10][0]=infoLabels[10][1]+attackRange[0]+"/"+attackRange[1]+"/"+attackRange[2];
    infoLabels[11][0]=infoLabels[11][1]+training;
    selected=0;
  }
  
  /**
   * Draws a header six tiles wide, centred, and returns its left edge; `dir` -1 draws no scroll
   * mark, and 0 to 2 pick marks 1 to 3 of group 5.
   */
  static int drawHeader(Graphics gc,int top,int height,int dir){
    int[] data=sprites[5][0];
    gc.setColor(0xfdf8e5);int width=data[2]*6;
    int left=(GameScreen.screenWidth-width)>>1;
    gc.fillRect(left,top,width,height);
    for (int ix=0;ix<6;ix++)
      map.drawSpriteRect(gc,left+ix*data[2],top,data);
    gc.setColor(0);gc.drawRect(left-1,top-1,width+1,height+1);
    if (dir>=0) map.drawSpriteRect(gc,left+4,top+height-2,sprites[5][1+dir]);
    map.drawSpriteRect(gc,left+width-2,top+height-2,sprites[5][4]); 
    return left;
  }
  
  void drawInfoPanel(Graphics gc){
    drawInfoList(gc,shipName+"号信息",infoLabels,0);
  }
  
  /**
   * Shows up to six labels starting at `selected`, below a title. The scroll mark means none for
   * fewer than 6 labels, top at 0, end when `selected`+6 reaches the length, and middle otherwise;
   * 12 labels with `selected` 6 give the end mark.
   */
  static void drawInfoList(Graphics gc,String title,String[][] labels,int yDelta){
    int left,top,height,lineHeight=1+gc.getFont().getHeight(),  
        rows=7;

    if (rows>(labels.length+1)) rows=labels.length+1;
    height=lineHeight*rows+20;
    top=((GameScreen.screenHeight-height)>>1)+yDelta;
    
    left=(labels.length<6)?(drawHeader(gc,top,height,-1)):(selected==0?drawHeader(gc,top,height,0):(((selected+6)>=labels.length)?drawHeader(gc,top,height,2):drawHeader(gc,top,height,1)));
    GameScreen.drawText(title,left+(18-lineHeight)/2,top+1,gc,0,0xffffff);
    left+=2;top+=19;
    for (int index,line=0;line<6;line++){index=selected+line;if (index>=labels.length) break;
                            // Rows alternate between two text colours by index.
                            GameScreen.drawText(labels[index][0],left,top,gc,(index%2==0)?0x382b:0x2469,0xffffff);   top+=lineHeight;
    }
  }
  
  /**
   * Puts a 20-pixel bar above the hull, with the side marker (next index when done for the turn)
   * taking the width it returns plus 1. For example, a 7-pixel marker leaves 12 pixels, and armour
   * 50 of 100 fills 6.
   */
  private void drawArmorBar(Graphics gc,int baseX,int baseY,int frame){
    int[] data=sprites[frame][facing];
    int width=20,dy=(data[3]>>1)+2; 
    baseX=baseX-(width>>1);baseY=baseY-dy;
    int cur=nation*2;if(state==3) cur++;
    dy=map.drawSpriteRect(gc,baseX,baseY,sprites[7][cur])+1;
    width=width-dy;
    int filled=(width*armor)/maxArmor;
    baseX+=dy;baseY++;
    gc.setColor((nation==0)?0xa3d640:0x1cc5c3);
    gc.fillRect(baseX,baseY,filled-1,4);
    gc.setColor(0);gc.drawRect(baseX,baseY,width-1,4);
  }
  
  /**
   * Repairs only with a living captain, and the turn always ends. Base =
   * maxArmor*intelligence*training/10000, so 200, 50 and 60 give 60. A random roll of 100 then
   * gives 10+60*100*10/10000 = 16. The result is capped at the missing armour and shown as a popup
   * for four frames.
   */
  void repair(GameScreen gView){
    if (alive>0){
      damagePopup=maxArmor*intelligence*training/10000;
      int force=90+(Math.abs(map.random.nextInt())%20);
      damagePopup=10+(damagePopup*force*10/10000);
      if (damagePopup<1) damagePopup=1;
      else if ((damagePopup+armor)>maxArmor) damagePopup=maxArmor-armor;
      armor+=damagePopup;
      for (step=0;step<4;step++)
      {
    	  
    	  gView.repaintNow();
    	  gView.delay(100);
      }
      damagePopup=0;
    }
    state=3;
  }
 
  /**
   * Scores a position as the best attack power divided by target armour, minus the map's threat at
   * the cell divided by own armour; it overwrites `targets`.
   */
  private int scoreAttack(int col,int row,int facing){
    int best=0;
    scanTargets(targets,col,row,facing);
    for (int group=0;group<targets.length;group++){
      int power=attack[group]*training*courage;
      for (int i=0;i<targets[group].length;i++){
        if (targets[group][i]==null) continue;
        int score=power/targets[group][i].armor;
        if (best==0) best=score;
        else if(best<score) best=score;
      }
    }
    return best-(map.countThreatAt(col,row)/armor);
  }
  
  /**
   * The computer's turn. The stay-put score seeds `lastScore`, `planMoves` searches every path,
   * and mobility 0 keeps `moveTo` from reopening planning. Each step rescans options the same
   * scan-only way the planner did, so the stored option indexes line up.
   */
  void takeTurn(GameScreen gView){
    map.centerCamera(col,row);
    gView.repaintNow();gView.delay(100);
    if (confusion<=0){
      lastScore=scoreAttack(col,row,facing);
      int[] path={0,0,0,0,0},bestPath={0,0,0,0,0};
      planMoves(col,row,facing,0,path,bestPath);
      mobility=0; 
      for (int i=0;i<bestPath[0];i++){
        scanMoves(col,row,facing,true,moveChoices[0]);
        moveTo(bestPath[i+1],gView); 
        map.centerCamera(col,row);
        if (state==0) return;
        // A ram or grounding ends the move early.
        if(state==3) break;
      }
      if (state==1){
        Ship enemy=findTarget(col,row,facing);
        if (enemy!=null) attackEnemy(enemy,gView);
        else if((armor<maxArmor)&&(alive>0)) repair(gView);
      }
    } 
    else if(armor<maxArmor) repair(gView);
    state=3; 
  }
  
  /**
   * Returns the `selected`-th non-null target in group and slot order, and records its power and
   * direction for `attackEnemy`.
   */
  Ship pickTarget(){
	int ix=-1,power=0;
	for (int group=0;group<targets.length;group++){
	      power=attack[group]*training*courage;
	      for (int i=0;i<targets[group].length;i++){
	        if (targets[group][i]!=null){ix++;}
	        else continue;
	        if (ix==selected){
	          lastScore=power;
	          lastDirection=(facing+slotOffsets[group][i])%8;
	          return targets[group][i];
	        }
	      }
	}
	return null;
  }
  
  /**
   * Damage is `lastScore`/10000. Hit rolls of 0 to 99 mean: below 10 a miss, 99 a magazine blast
   * for full armour, 50 with a living captain the captain killed and training halved, 96 to 98 a
   * boiler hit with 2 turns of confusion and double damage. Then a 90 to 109 percent roll applies,
   * so 9 doubled is 18.
   */
  void attackEnemy(Ship enemy,GameScreen gView){
    ammo--;
    int damage=lastScore/10000;state=7; 
    map.playFire();
    for (step=0;step<sprites[9].length;step++)
    {
    	gView.repaintNow();
    	gView.delay(100);
    }
    int hit=Math.abs(map.random.nextInt())%100;state=3;
    // The enemy's own state is saved because `render` shows the shell through states 8 and 9, and
    // it is restored afterwards.
    int savedState=enemy.state;
    enemy.state=(hit<10)?9:8;
    enemy.targetCol=map.cellToPixel(enemy.col,true);
    enemy.targetRow=map.cellToPixel(enemy.row,false);
    for (enemy.step=0;enemy.step<sprites[10].length;enemy.step++)
    {
    	gView.repaintNow();
    	gView.delay(100);
    }
    enemy.state=savedState;
    if (hit<10) { return;}
    map.playHit();
    int courageGain=0,trainingGain=1;
    if (hit==99){
      map.showMessage("ACA"+enemy.shipName+"号弹药库爆炸了。",4);enemy.takeDamage(enemy.maxArmor,gView);  
      trainingGain+=2;
    }
    else if((hit==50)&&(enemy.alive>0)){
      map.showMessage("ACA"+enemy.shipName+"号管带"+enemy.captain+"中弹阵亡了。",4);
      enemy.alive=0;enemy.training=enemy.training>>1;courageGain+=2;
    }
    else if(hit>95){
      map.showMessage("ACA"+enemy.shipName+"号锅炉中弹，军舰严重损害。",4);
      enemy.confusion=2;trainingGain++;damage=(damage<<1);
    }
    damage=(damage*(90+(Math.abs(map.random.nextInt())%20)))/100;
    // A ship already sunk by the magazine blast takes no more damage.
    if (!enemy.isSunk()) enemy.takeDamage(damage,gView);
    if (enemy.isSunk()) {courageGain+=2;trainingGain+=2;}
    // Only side 0 gains courage and training, each capped at 100.
    if (nation==0){
      if ((courage+=courageGain)>100) courage=100;
      if ((training+=trainingGain)>100) training=100;
    }
  }
  
  /**
   * Picks the target with the highest power-to-armour score, keeps the first on ties, and sets
   * `lastScore` and `lastDirection` to match.
   */
  private Ship findTarget(int col,int row,int facing){
    int power=0,best=0;Ship result=null;
    scanTargets(targets,col,row,facing);
    for (int group=0;group<targets.length;group++){
      power=attack[group]*training*courage;
      for (int i=0;i<targets[group].length;i++){      
        if (targets[group][i]==null) continue;
        int score=power/targets[group][i].armor;
        if ((result==null)||(best<score)) 
          {best=score;result=targets[group][i];
           lastScore=power;lastDirection=(facing+slotOffsets[group][i])%8;}
      }
    }
    return result;
  }
  
  /**
   * Depth-first search over every option sequence up to `mobility` steps. `path[0]` is the current
   * length and `path[1..]` holds option indexes. A strictly better score copies the path into
   * `bestPath`. Each depth uses its own `moveChoices` row, so deeper calls leave the parent's
   * options intact. Mobility 2 scores at most 1+4+16 positions.
   */
  private void planMoves(int col,int row,int facing,int depth,int[] path,int[] bestPath){
    int score=scoreAttack(col,row,facing);
    if (score>lastScore){
      lastScore=score;
      path[0]=depth;
      for (int i=0;i<bestPath.length;i++) bestPath[i]=path[i];
    }
    if (depth>=mobility) return;
    scanMoves(col,row,facing,true,moveChoices[depth]);
    path[0]=depth+1;
    for (int i=0;i<moveChoices[depth].length;i++){
      int option=moveChoices[depth][i];
      if (option<0) continue;
      // backing up keeps the current facing
      int newFacing=(i==3)?facing:option;
      int nextCol=col+directions[option][0],nextRow=row+directions[option][1];
      path[depth+1]=i;
      planMoves(nextCol,nextRow,newFacing,depth+1,path,bestPath);
    }
  }
  /**
   * Firing slots per group relative to facing: bow (0), both sides (2 and 6), stern (4).
   */
  static int[][] slotOffsets={{0},{2,6},{4}};
  /**
   * Shared scratch table: its contents belong to whichever ship last called `scanTargets`.
   */
  static Ship[][] targets={{null},{null,null},{null}};
  /**
   * `openActions` sets the `enabled` entries in this order: 0 attack, 1 repair.
   */
  static String[] commands={"攻击敌舰","修复","休息","察看情报","等待"};
  static String[] menuItems={"返回","回合结束","战场形势","胜利条件","舰艇一览"};
  static boolean[] enabled={true,true,true,true,true};
  /**
   * `selected` is shared by menus, target picking, info scrolling and the arrow blink, so each
   * user resets it before use.
   */
  static int selected=0,animTick=0;
};
