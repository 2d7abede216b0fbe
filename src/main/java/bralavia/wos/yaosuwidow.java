/*
 * Shows a text window whose content is chosen by the string extra "xy" on the starting intent, and
 * closes when that text is tapped. The text starts as two default lines; "0" adds a heading above
 * them, "1" to "5" and "7" replace them with a heading and description, "6" empties them, and any
 * other value keeps them.
 */
package bralavia.wos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class yaosuwidow extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yaosuwindow);
		TextView infoText = (TextView)findViewById(R.id.textView1);
		// Tapping the text is the only way this window closes itself.
		infoText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				   finish();
			}
		});
		
		//读取当前点击的序号
		String index = this.getIntent().getStringExtra("xy");
		
		//获取窗口头部全面信息化	
		String infoS="\b \b \b \b全面，统一，实时，动态，可视，可控，开放，兼容，智能，生态，高效、协同；";
		infoS += "\r\n\b \b \b \b自适应，傻瓜化，全云化，元素级，资源整合，全面协同，智能高效，内耗为0；";
		infoS += "";
		// Each check is a separate if, but only one can match because index holds one value.
		if(index.equals("0")){
			infoS="【全面信息化 纵横一盘棋】\r\n"+infoS;
		}
		if(index.equals("1")){
			infoS="【人】是活动的主体\r\n"
				 +"\b \b \b \b简历、工资、福利、调动、晋升、绩效、职务、职称、岗位、社会关系。";
		}
		if(index.equals("2")){
			infoS="【事】是主体的活动\r\n"
				 +"\b \b \b \b项目、任务、新闻、通告、大事记、商务接待洽谈、会议、论坛、活动、学习。";
		}
		if(index.equals("3")){
			infoS="【财】是油和血，动力之源\r\n"
			     +"\b \b \b \b收入、支出、成本、利润、资金、融资、投资、债权、债务。";

		}
		if(index.equals("4")){
			infoS="【CPU】决策指挥中心\r\n"
				 +"\b \b \b \b六个基本元素的信息活动变化规律与状态属性呈现组成了复杂的信息化应用系统，在同一个主体组织里边，它们之间相互关联，是密不可分的统一整体，各种数据关联汇总提供决策依据。";

		}
		if(index.equals("5")){
			infoS="【时】是串起一切事物的线\r\n"
			     +"\b \b \b \b没有与时间无关的事。新闻、会议、会见、排班、考勤、工龄、节日、放假、事件等。";

		}
		if(index.equals("6")){

			infoS="";
		}
		if(index.equals("7")){
			infoS="【数】是串在时间轴上的珍珠\r\n"
			     +"\b \b \b \b数据是最主要也是最重要的信息资源，是信息化中最富有价值的内容，是核心价值的承载体。";

		}
		// Applied once, after all the checks, so the matching branch's text is what appears.
		infoText.setText(infoS);
	}
}
