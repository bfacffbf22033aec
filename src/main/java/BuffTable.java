/**
 * Holds one buff or equipment record (stat bonuses, two effect id and value pairs, price, stack
 * limit, rank and flags) and turns an effect id with its value into a display label. The id
 * constants 0 to 14 name the effects that describeBuff handles. The ALT_ID constants carry the
 * same numbers as ids 1 to 6. Each record keeps the GameMain it was built with.
 */
public final class BuffTable {

	 public static final byte EVASION_ALT_ID = 4;
	 public static final byte CRIT_ALT_ID = 3;
	 public static final byte NORMAL_ABSORB_ALT_ID = 5;
	 public static final byte ARTS_ABSORB_ALT_ID = 6;
	 public static final byte SPIRIT_CAP_ALT_ID = 1;
	 public static final byte GOD_CAP_ALT_ID = 2;
	
	String iconText;
	String nameText;
	byte effect2Value;
	byte effect2Id;
	short physDefenseBonus;
	byte maxStacks;
	short price;
	short magicDefenseBonus;
	byte buffRank;
	String name;
	byte effect1Id;
	short speedBonus;
	byte tier;
	short magicAttackBonus;
	byte effect1Value;
	short physAttackBonus;
	byte flags;
	boolean isActive;
	
	public static final byte NONE_ID = 0;
	public static final byte SPIRIT_CAP_ID = 1;//精上限
	public static final byte GOD_CAP_ID = 2;//神上限
	public static final byte CRIT_ID = 3;//爆击
	public static final byte EVASION_ID = 4;//躲避
	public static final byte NORMAL_ABSORB_ID = 5;//普通伤害吸收
	public static final byte ARTS_ABSORB_ID = 6;//仙术伤害吸收
	public static final byte NORMAL_DAMAGE_UP_ID = 7;//普通伤害+
	public static final byte ARTS_DAMAGE_UP_ID = 8;//仙术伤害+
	
	public static final byte RAGE_GAIN_ID = 9;//加快怒积攒速度
	public static final byte COMBO_ID = 10;//30%几率连击
	
	public static final byte POISON_IMMUNE_ID = 11;//毒免疫
	public static final byte CONFUSION_IMMUNE_ID = 12;//昏迷
	public static final byte SLEEP_IMMUNE_ID = 13;//睡眠
	public static final byte ESCAPE_ID = 14;//逃跑
	
	
 
	GameMain game;
	
	public BuffTable(GameMain game){
		this.game = game;
	}
	
	/**
	 * Ids 1 and 2 append v as a plain number, and ids 3 to 8 append v with a percent sign. Ids 9
	 * to 14 ignore v, and any other id, NONE_ID included, gives an empty string; describeBuff(4,
	 * 10) ends in "10%".
	 */
	public static String describeBuff(int i, int v) {
		switch (i) {
				case 1:
					return "精上限+" + v + "";
				case 2:
					return "神上限+" + v + "";
				case 3:
					return "爆击+" + v + "%";
				case 4:
					return "躲避+" + v + "%";
				case 5:
					return "普通伤害吸收"+v+"%";
				case 6:
					return "仙术伤害吸收"+v+"%";
				case 7:
					return "普通伤害+"+v+"%";
				case 8:
					return "仙术伤害+"+v+"%";
				case 9:
					return "加快怒积攒速度";
				case 10:
					return "30%几率连击";
				case 11:
					return "毒免疫";
				case 12:
					return "昏迷免疫";
				case 13:
					return "睡眠免疫";
				case 14:
					return "逃跑100%成功";
				default:
					return "";
		}

	}
	

	
	
	
 
}
