package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
  public static int screenWidth=128;
  public static int screenHeight=160;
  public boolean autoBattle;
  public int currentUnit;
  public static boolean debugMode;
  public static boolean paused;
  public int phase;
  public int selectedIndex;
  public ObjectList enemies;
  public ObjectList enemyList;
  public static ObjectList activeBullets;
  public static ObjectList actionQueue;
  public static ObjectList animations;
  private Image bgImage;
  private Image frameImage;
  private static Image hudImage;
  public static Image actionImage;
  public boolean battleOver;
  public int groundY;
  public int battleX;
  public int battleY;
  public Image cursorImage;
  public SpriteSheet mapLayer;
  public static long elapsedTime;
  private Graphics canvasGraphics;
  public int coinCount;
  private int[][] heroSlots;
  public Game battleUi;
  public static int barHeight=191;
  private int menuState;
  public static int savedKey;
  public static boolean ended;
  public static int effectTimer;
  public static int shakeCount;
  public static boolean dodgeOn;
  public static int damage;
  public static int combo;
  public static int shakeStep;
  public static int bonus;
  public static int shakeAmplitude;
  public static byte[] offsetTable={0,0,-1,1,-2,2,-2,2,-3,3,-4,4,-4,4,-4,4,-4,4};
  public boolean headingLocked;
  public Image alternateImage;

  /**
   * Knockback for an actor in state 6. The first step only stores offsetY as the starting
   * velocity. Each later step moves x by the velocity and shrinks it while flipping its sign, so
   * the actor shakes in place until the velocity reaches 0.
   */
  private void updateActor(EnemySprite entity,int offsetY){
    Object unused=null;
    if(Game.isSuspended())
      return;
    if(entity.state==0&&entity.pendingStart){
      playEffect(entity.effectId,(Actor)entity);
      entity.pendingStart=false;
    }
    // Clamps negative hp back to 0 and switches to frame 8. This runs every frame while hp stays
    // at or below 0.
    if(entity.path.hp<=0){
      entity.path.hp=0;
      entity.advanceFrame(8);
    }
    if(entity.state!=6)
      return;
    entity.stepCount++;
    if(entity.stepCount==1){
      entity.velocity=offsetY;
      return;
    }
    if(entity.stepCount>1){
      if(entity.velocity!=0){
        entity.x+=entity.velocity;
        if(entity.stepCount%1==0)
          entity.velocity=moveTowardZeroInverse(entity.velocity,1);
      }else{
        // The shake has ended, so the stored hit moves into pendingDamage. pendingHit is then
        // cleared, so the same hit is never counted twice.
        resetPosition((Actor)entity);
        entity.stepCount=0;
        entity.advanceFrame(0);
        entity.pendingDamage+=entity.pendingHit;
        entity.pendingDamageTick=entity.pendingDamage;
        entity.pendingHit=0;
        if(entity.defeated){
          animations.clear();
          addCardText(true,entity);
          addTextEntry(true,"倒下了！",0,0);
        }
      }
    }
  }

  /**
   * Takes step off the magnitude and keeps the sign. If step is larger than the magnitude the
   * result is 0. Examples: (5,2) gives 3, (-5,2) gives -3, (1,2) gives 0.
   */
  private static int moveTowardZero(int value,int step){
    if(step>Math.abs(value))
      return 0;
    return Math.abs(value)>0?(value>0?value-step:value+step):0;
  }

  /**
   * Takes step off the magnitude and flips the sign. Examples: (5,1) gives -4 and (-5,1) gives 4.
   * Repeated calls from 5 give 5, -4, 3, -2, 1, 0.
   */
  private static int moveTowardZeroInverse(int value,int step){
    if(step>Math.abs(value))
      return 0;
    return Math.abs(value)>0?(value>0?-(value-step):-value-step):0;
  }

  private static boolean canHitTarget(Actor attacker,Actor target){
    if(target==null)
      return false;
    // Actors in state 8 or 11 can no longer be hit unless they are creatures.
    if((target.state==8||target.state==11)&&!target.isCreature)
      return false;
    // Actors half a screen or more apart on either axis skip the hitbox test.
    if(Math.abs(attacker.x-target.x)>=(screenWidth>>1))
      return false;
    if(Math.abs(attacker.y-target.y)>=(screenHeight>>1))
      return false;
    if(attacker==null)
      return false;
    if(target.getHitboxCount()<=0)
      return false;
    if(attacker.getHitboxCount()>0){
      for(int i=0;i<attacker.getHitboxCount();i++){
        // Only attacker boxes whose field 1 is 1 are tested, and only against target boxes whose
        // field 1 is 0. Fields 2 and 3 are added to the actor position, and fields 2 to 5 are
        // passed to rectsIntersect. The first such target box gives the result; later boxes are
        // not tried.
        if(attacker.getHitboxValue(i,(byte)1)==1&&target.getHitboxCount()>0){
          for(int j=0;j<target.getHitboxCount();j++){
            if(target.getHitboxValue(j,(byte)1)==0)
              return!Tools.rectsIntersect(attacker.x+attacker.getHitboxValue(i,(byte)2),attacker.y+attacker.getHitboxValue(i,(byte)3),attacker.getHitboxValue(i,(byte)4),attacker.getHitboxValue(i,(byte)5),target.x+target.getHitboxValue(j,(byte)2),target.y+target.getHitboxValue(j,(byte)3),target.getHitboxValue(j,(byte)4),target.getHitboxValue(j,(byte)5))?false:true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Where an actor has endY, that value is used in place of y. The actor with the smaller value
   * comes first.
   */
  private static boolean isBeforeInOrder(Actor a,Actor b){
    if(a.hasEndY&&b.hasEndY){
      if(a.endY<b.endY)
        return true;
      return false;
    }
    if(a.hasEndY){
      if(a.endY<b.y)
        return true;
      return false;
    }
    if(b.hasEndY){
      if(a.y<b.endY)
        return true;
      return false;
    }
    return a.y<b.y?true:false;
  }

  /**
   * Insertion sort. Swaps happen only on a strict "before", so actors with equal keys keep their
   * current order.
   */
  private static void sortByPosition(ObjectList list){
    int i=1;
    while(i<list.size){
      for(int j=i;j > 0&&isBeforeInOrder((Actor)list.get(j),(Actor)list.get(j-1));j--){
        Actor temp=(Actor)list.get(j);
        list.set(j,list.get(j-1));
        list.set(j-1,temp);
      }
      i++;
    }
  }

  private void dispatchActorUpdate(EnemySprite entity){
    switch(entity.kind){
      case 1:
        updateMeleeTurn(entity);
        return;
      case 2:
        updateAttacker(entity);
        return;
      case 3:
        // Defenders with skill 13 use the shared defender update.
        if(entity.skillId==13){
          updateDefender((Actor)entity);
        }else{
          stepDefendTurn(entity);
        }
        return;
      case 4:
        runActorAction(entity);
        return;
      case 5:
        // Elite actors with skill 23 act on enemyList. All other kind 5 actors act on enemies.
        if(entity.elite&&entity.skillId==23){
          stepHitPhase(enemyList,entity);
        }else{
          stepHitPhase(enemies,entity);
        }
        return;
      case 6:
        stepAttackTurn(entity);
        return;
      default:
        return;
    }
  }

  private void dispatchUnitUpdate(BattleActor unit){
    switch(unit.kind){
      case 1:
        // The target is whichever enemy enemies.modCount currently selects.
        updateNormalAttack(unit,(EnemySprite)enemies.get(enemies.modCount));
        return;
      case 2:
        updateAttackPhase(unit);
        return;
      case 3:
        if(unit.skillId==2){
          updateSkillPhase(unit);
        }else if(unit.skillId==13){
          updateDefender((Actor)unit);
        }else if(unit.skillId==18){
          updateEnemyTurn((Actor)unit);
        }else{
          updateItemPhase(unit);
        }
        return;
      case 4:
        if(unit.skillId==32){
          updateCaster(unit);
        }else if(unit.skillId==33){
          updateSummoner(unit);
        }else if(unit.skillId==18){
          updateEnemyTurn((Actor)unit);
        }
        return;
      case 5:
        stepHitPhase(enemyList,unit);
        return;
      case 6:
        updateShooter(unit);
        return;
      default:
        return;
    }
  }

  /**
   * While ended is true, updateShake applies the shake. savedKey is the number of steps in one
   * cycle and shakeCount is the number of cycles. Mode 2 picks a random sign for the ±4 sideways
   * swing of combo.
   */
  private static void startShake(int mode,int targetShake,int speed,boolean dodge){
    damage=0;
    ended=true;
    savedKey=speed;
    shakeStep=0;
    elapsedTime=0L;
    dodgeOn=dodge;
    if(mode==2){
      if(Tools.randomRange(0,10)>5)
        shakeAmplitude=4;
      else
        shakeAmplitude=-4;
    }
    effectTimer=mode;
    shakeCount=targetShake;
  }

  private static void updateShake(){
    // Once the shake has stopped, damage keeps easing toward 0 by at most 2 per call.
    if(!ended){
      if(damage!=0)
        damage-=moveTowardZero(damage,2);
      return;
    }
    // In dodge mode shakeStep does not advance and bonus never grows, so this count never stops
    // the shake.
    if(!dodgeOn)
      shakeStep++;
    if(!dodgeOn&&bonus>=shakeCount){
      ended=false;
      bonus=0;
      shakeStep=0;
      return;
    }
    // Counts down from savedKey, so each cycle reads the table from index savedKey back toward 0.
    int t=savedKey-shakeStep;
    int offset=sampleShakeOffset(dodgeOn?(int)elapsedTime:t,offsetTable);
    switch(effectTimer){
      case 0:
      case 1:
        if(effectTimer==0){
          damage+=offset;break;
        }else{
          combo+=offset;
        }
        break;
      case 2:
        damage+=offset;
        if(shakeStep%2==0)
          combo-=shakeAmplitude;
        else
          combo+=shakeAmplitude;
        break;
      default:
        break;
    }
    // One cycle is complete: restart the step and count it in bonus.
    if(shakeStep>=savedKey){
      shakeStep=0;
      bonus++;
    }
  }

  /**
   * Dodge mode, and any index past the end, read only the last two entries, choosing one by
   * whether the index is even or odd. Negative indexes clamp to 0.
   */
  private static int sampleShakeOffset(int index,byte[] offsets){
    if(dodgeOn)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index>offsets.length-1)
      return offsets[index%2==0?(offsets.length-2):(offsets.length-1)];
    if(index<0)
      index=0;
    return offsets[index];
  }

  private void prepareAction(Actor actor,int number,boolean showNumber,boolean mirrored){
    actor.stepCount=0;
    showNumberText(actor,showNumber,number,0);
    setMirrored(actor,mirrored);
    actor.advanceFrame(6);
  }

  public final void applySkill(int casterId,int targetId,int mode,int mirrorFlag,int lockFlag,int skillId){
    Object unused=null;
    if(Game.isBlocked())
      return;
    Actor caster=null;
    // In the scan below, the last live actor matching casterId becomes the caster. Its side sets
    // headingLocked, and the list index selection is kept in modCount.
    autoBattle=true;
    int i=0;
    while(i<activeBullets.size){
      Actor entity=(Actor)activeBullets.get(i);
      if(!entity.removed){
        if(entity.path.id==casterId){
          if(entity.isCreature){
            headingLocked=true;
            enemies.modCount=enemies.indexOf(entity);
          }else{
            headingLocked=false;
            enemyList.modCount=enemyList.indexOf(entity);
          }
          caster=entity;
          entity.stepCount=0;
        }
        if(entity.path.id==targetId){
          if(entity.isCreature)
            enemies.modCount=enemies.indexOf(entity);
          else
            enemyList.modCount=enemyList.indexOf(entity);
          entity.stepCount=0;
          if(mirrorFlag==1)
            entity.flipped=true;
          else
            entity.flipped=false;
          if(lockFlag==1)
            entity.mirrored=true;
          else
            entity.mirrored=false;
          entity.target=skillId;
        }
      }
      i++;
    }
    if(caster==null)
      return;
    autoBattle=true;
    // Mode -1 is a plain attack: only the selected actor on the opposing side is marked.
    if(mode==-1){
      int j;
      if(headingLocked){
        j=0;
        while(j<enemyList.size){
          if(j==enemyList.modCount){
            ((BattleActor)enemyList.get(j)).marked=true;
            ((BattleActor)enemyList.get(j)).target=skillId;
          }else
            ((BattleActor)enemyList.get(j)).marked=false;
          j++;
        }
      }else{
        j=0;
        while(j<enemies.size){
          if(j==enemies.modCount){
            ((EnemySprite)enemies.get(j)).marked=true;
            ((EnemySprite)enemies.get(j)).target=skillId;
          }else{
            ((EnemySprite)enemies.get(j)).marked=false;
          }
          j++;
        }
      }
      caster.kind=1;
      caster.actionFlag=1;
    }else{
      int skillIdValue=0;
      // mode is used as an index into the caster's skills. It is not range-checked.
      if(caster.path.skills.size>0)
        skillIdValue=((int[])caster.path.skills.get(mode))[0];
      else
        System.out.println("对象无技能");
      if(caster.isCreature)
        assignEnemySkill((EnemySprite)caster,skillIdValue);
      else
        assignPlayerSkill((BattleActor)caster,skillIdValue);
      // One target marks only the selected actor. More than one target gives every actor on that
      // side the skill, without changing marked.
      if(caster.targetCount==1){
        int j;
        if(headingLocked){
          j=0;
          while(j<enemyList.size){
            if(j==enemyList.modCount){
              ((BattleActor)enemyList.get(j)).marked=true;
              ((BattleActor)enemyList.get(j)).target=skillId;
            }else{
              ((BattleActor)enemyList.get(j)).marked=false;
            }
            j++;
          }
        }else{
          j=0;
          while(j<enemies.size){
            if(j==enemies.modCount){
              ((EnemySprite)enemies.get(j)).marked=true;
              ((EnemySprite)enemies.get(j)).target=skillId;
            }else{
              ((EnemySprite)enemies.get(j)).marked=false;
            }
            j++;
          }
        }
      }else if(caster.targetCount>1){
        int j;
        if(headingLocked){
          j=0;
          while(j<enemyList.size){
            ((BattleActor)enemyList.get(j)).target=skillId;
            j++;
          }
        }else{
          j=0;
          while(j<enemies.size){
            ((EnemySprite)enemies.get(j)).target=skillId;
            j++;
          }
        }
      }
      caster.hasActed=false;
      caster.stepCount=0;
    }
    caster.hasActed=false;
    caster.stepCount=0;
    // selectedIndex 1 makes isPhaseActive report false until another call changes it.
    selectedIndex=1;
    phase=2;
    menuState=3;
    actionQueue.clear();
  }

  public final boolean isPhaseActive(){
    if(selectedIndex==1)
      return false;
    return true;
  }

  /**
   * Only the first matching actor is set up, and only that one sets selectedIndex to 2. If there
   * is no match, nothing changes.
   */
  public final void startActionOnUnit(int casterId,int mode,int value){
    autoBattle=true;
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if((entity=(Actor)activeBullets.get(i)).path.id==casterId){
        entity.stepCount=0;
        entity.target=mode;
        showNumberText(entity,!entity.isCreature,mode,0);
        entity.advanceFrame(6);
        if(value!=0){
          entity.pendingStart=true;
          // Effects exist only for values 1 to 5. Other values still set pendingStart.
          switch(value){
            case 1:
              playEffect(1,entity);break;
            case 2:
              playEffect(2,entity);break;
            case 3:
              playEffect(3,entity);break;
            case 4:
              playEffect(4,entity);break;
            case 5:
              playEffect(5,entity);break;
            default:
              break;
          }
        }
        selectedIndex=2;
        entity.stepCount=0;
        return;
      }
      i++;
    }
  }

  public final boolean isReady(){
    if(selectedIndex==2)
      return false;
    return true;
  }

  public final void startMove(int casterId,int mode,int mirrorFlag){
    Object unused=null;
    if(Game.isSuspended())
      return;
    Actor mover=null;
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed){
        if(entity.path.id==casterId){
          // A second live actor with the same id aborts the move. headingLocked and modCount were
          // already set by the first match.
          if(mover!=null)
            return;
          mover=entity;
          if(entity.isCreature){
            headingLocked=true;
            enemies.modCount=enemies.indexOf(entity);
          }else{
            headingLocked=false;
            enemyList.modCount=enemyList.indexOf(entity);
          }
        }
        if(entity.path.id==mode)
          entity.marked=true;
      }
      i++;
    }
    if(mover==null)
      return;
    actionQueue.clear();
    playEffectAt(mover,mirrorFlag);
    mover.actionStep=3;
    mover.stepCount=0;
    selectedIndex=1;
  }

  public final boolean isNotMoving(){
    if(selectedIndex==1)
      return false;
    return true;
  }

  /**
   * Toggles every live actor with the id, not just the first.
   */
  public static void toggleFlipped(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed&&entity.path.id==casterId)
        entity.flippedState=(entity.flippedState==true)?false:true;
      i++;
    }
  }

  public static boolean alwaysReady(){
    return true;
  }

  public final void defeatUnit(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed){
        // Only the first live match is defeated. The action queue is emptied before the defeat
        // text is queued.
        if(entity.path.id==casterId){
          entity.path.hp=0;
          actionQueue.clear();
          addCardText(true,entity);
          addTextEntry(true,"倒下了 ！",0,0);
          return;
        }
      }
      i++;
    }
  }

  /**
   * True if any live actor with the id is in state 8.
   */
  public static boolean isSummoner(int casterId){
    int i=0;
    while(i<activeBullets.size){
      Actor entity;
      if(!(entity=(Actor)activeBullets.get(i)).removed)
        if(entity.path.id==casterId){
          if(entity.state==8)
            return true;
        }
      i++;
    }
    return false;
  }

  public final void beginMenu(int casterId,int menuType,int actionIndex){
    // Only action indexes 0 to 4 are accepted. Anything else leaves all state untouched.
    if(actionIndex<0||actionIndex>4)
      return;
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      if((entity=(EnemySprite)enemies.get(i)).path.id==menuType){
        enemies.modCount=enemies.indexOf(entity);
        entity.timer=0;
        entity.stunDuration=actionIndex;
        entity.stepCount=0;
        entity.hasActed=false;
        entity.actionStep=0;
      }
      i++;
    }
    autoBattle=true;
    // The menu image is reloaded and converted with mode 2 on every call.
    alternateImage=loadImage("/ui.png",2,null);
    menuState=0;
    selectedIndex=3;
    drawNumberPopup(casterId);
  }

  /**
   * A palette selects the gradient map. Without one, the image is converted to grayscale.
   */
  private static Image loadImage(String resourcePath,int mode,int[] customPalette){
    PngImage source=new PngImage(resourcePath,(byte)1);
    if(customPalette!=null)
      source.applyGradientMap(mode,customPalette);
    else
      source.toGrayscale(mode);
    return source.toImage();
  }

  public final boolean isNotMenuOpen(){
    Object unused=null;
    if(Game.isBlocked())
      return false;
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void selectActorSkill(int casterId,int targetId,int skillIndex){
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      // This method and selectItem match on player.id rather than path.id. An out-of-range skill
      // index returns at once, after any earlier matches were already updated.
      if((entity=(EnemySprite)enemies.get(i)).player.id==targetId){
        if(skillIndex>=entity.player.skills.size)
          return;
        enemies.modCount=enemies.indexOf(entity);
        entity.stunDuration=skillIndex;
        entity.stepCount=0;
        entity.hasActed=false;
        entity.actionStep=0;
        entity.player.skills.modCount=0;
      }
      i++;
    }
    autoBattle=true;
    menuState=6;
    selectedIndex=3;
    drawNumberPopup(casterId);
    initPaging(((EnemySprite)enemies.get(enemies.modCount)).player.skills,5);
  }

  public final boolean isNotSkillMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void selectItem(int casterId,int targetId,int itemId){
    int i=0;
    while(i<enemies.size){
      EnemySprite entity;
      if((entity=(EnemySprite)enemies.get(i)).player.id==targetId){
        entity.stunDuration=-1;
        // stunDuration ends up as the index of the last item whose first value equals itemId. It
        // stays -1, and the method returns, when no item matches.
        int i2=0;
        while(i2<Game.itemList.size){
          int[] values;
          if((values=(int[])Game.itemList.get(i2))[0]==itemId)
            entity.stunDuration=i2;
          i2++;
        }
        if(entity.stunDuration==-1)
          return;
        enemies.modCount=enemies.indexOf(entity);
        entity.stepCount=0;
        entity.hasActed=false;
        entity.actionStep=0;
        Game.itemList.modCount=0;
        break;
      }
      i++;
    }
    autoBattle=true;
    menuState=4;
    selectedIndex=3;
    drawNumberPopup(casterId);
    initPaging(Game.itemList,5);
  }

  public final boolean isNotItemMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }

  public final void chooseTarget(int casterId,int targetId){
    enemies.modCount=pickActiveIndex();
    EnemySprite selectedOther=(EnemySprite)enemies.get(enemies.modCount);
    autoBattle=true;
    // -1 targets every actor in enemyList and -2 every actor in enemies. Any other value targets
    // the single live actor with that id.
    if(targetId==-1){
      markTargets(enemyList.size,enemyList);
      selectedOther.targetCount=enemyList.size;
      menuState=1;
      enemyList.modCount=0;
    }else if(targetId==-2){
      markTargets(enemies.size,enemies);
      selectedOther.targetCount=enemies.size;
      menuState=2;
    }else{
      int i=0;
      while(i<activeBullets.size){
        Actor entity;
        if(!(entity=(Actor)activeBullets.get(i)).removed){
          if(entity.path.id==targetId){
            if(entity.isCreature){
              menuState=2;
              selectedOther.targetCount=1;
              selectedOther.stunDuration=enemies.indexOf(entity);
              markTargets(selectedOther.targetCount,enemies);
            }else{
              menuState=1;
              enemyList.modCount=0;
              selectedOther.targetCount=1;
              selectedOther.stunDuration=enemyList.indexOf(entity);
              markTargets(selectedOther.targetCount,enemyList);
            }
            break;
          }
        }
        i++;
      }
    }
    selectedIndex=3;
    drawNumberPopup(casterId);
  }

  private boolean tryCounterAttack(BattleActor actor,EnemySprite target){
    // A counter attack happens only when the target is in state 8 or defeated. The actor then
    // returns to its position and restarts its action.
    if(target.state!=8&&!target.defeated)
      return false;
    resetPosition((Actor)actor);
    actor.stepCount=0;
    actor.actionStep=0;
    return true;
  }

  public final boolean isNotTargetMenu(){
    if(selectedIndex==3)
      return false;
    return true;
  }
}
