-- The sample city of the city guide, a made-up city around the sample site guide (assets/sg/1):
-- built into the app's database "city.db" on first use by CGData.CGSGData.openDatabase.
-- Statements end with ";" at the end of a line.

-- The city: its name (given to map searches) and its centre (degrees).
CREATE TABLE city (name TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL);
INSERT INTO city VALUES ('示例市', 31.2350, 121.4850);

-- Interest types of a plan; drawables resource_name + '1' (chosen) and + '2'.
CREATE TABLE interest_type (id INTEGER PRIMARY KEY, name TEXT NOT NULL, resource_name TEXT NOT NULL);
INSERT INTO interest_type VALUES (1, '经典游', 'plan_type_jingdian');
INSERT INTO interest_type VALUES (2, '亲子游', 'plan_type_qinzi');
INSERT INTO interest_type VALUES (3, '情侣游', 'plan_type_qinglv');
INSERT INTO interest_type VALUES (4, '自然游', 'plan_type_ziran');

-- Kinds of items (Favorite: the user's favourites of every kind).
CREATE TABLE sg_type (type TEXT PRIMARY KEY, ch_name TEXT NOT NULL, ord INTEGER NOT NULL);
INSERT INTO sg_type VALUES ('Favorite', '我的收藏', 0);
INSERT INTO sg_type VALUES ('site', '景点', 1);
INSERT INTO sg_type VALUES ('restaurant', '餐饮', 2);
INSERT INTO sg_type VALUES ('hotel', '住宿', 3);
INSERT INTO sg_type VALUES ('shopping', '购物', 4);
INSERT INTO sg_type VALUES ('fun', '娱乐', 5);

-- The city's items. id: unique over all kinds; a site with a guide (is_main 1) has its guide's
-- sg_id (assets/sg/<id>). icon: asset path. price, comment_grade: 0-10 (two per star; price 0 =
-- free). current > 0: a favourite, in that order. open_time: opening times, copied into a plan's
-- items. interests: the interest types (ids) the item suits, e.g. ',1,3,'; plan generation takes
-- these first, best rated first. A day of a plan: morning site, lunch, afternoon site and
-- shopping, dinner, evening fun and the hotel.
CREATE TABLE sg_item (
  id INTEGER PRIMARY KEY,
  type TEXT NOT NULL,
  name TEXT NOT NULL,
  site_type TEXT NOT NULL,
  region TEXT NOT NULL,
  icon TEXT NOT NULL,
  lat REAL NOT NULL,
  lon REAL NOT NULL,
  price REAL NOT NULL,
  comment_grade REAL NOT NULL,
  current INTEGER NOT NULL DEFAULT 0,
  is_main INTEGER NOT NULL DEFAULT 0,
  open_time TEXT NOT NULL,
  interests TEXT NOT NULL
);
INSERT INTO sg_item VALUES (1, 'site', '示例园林', '园林', '中心区', 'cg/icon/site.png', 31.2350, 121.4850, 6, 9.6, 3, 1, '08:30-17:00', ',1,2,3,');
INSERT INTO sg_item VALUES (2, 'site', '古祭坛公园', '历史古迹', '南区', 'cg/icon/site.png', 31.2217, 121.4896, 2, 9.0, 0, 0, '06:00-22:00', ',1,3,4,');
INSERT INTO sg_item VALUES (3, 'site', '湖山园', '园林', '西区', 'cg/icon/site.png', 31.2806, 121.4240, 3, 9.2, 2, 0, '06:30-18:00', ',1,3,4,');
INSERT INTO sg_item VALUES (4, 'site', '北山古城墙', '历史古迹', '北区', 'cg/icon/site.png', 31.4605, 121.2963, 4, 9.3, 0, 0, '07:30-17:00', ',1,4,');
INSERT INTO sg_item VALUES (5, 'site', '北湖公园', '公园', '北区', 'cg/icon/site.png', 31.2433, 121.4808, 1, 8.6, 0, 0, '06:30-21:00', ',2,3,4,');
INSERT INTO sg_item VALUES (6, 'site', '望景山公园', '公园', '中心区', 'cg/icon/site.png', 31.2431, 121.4847, 1, 8.4, 0, 0, '06:00-21:00', ',1,3,');
INSERT INTO sg_item VALUES (7, 'site', '市博物馆', '博物馆', '中心区', 'cg/icon/site.png', 31.2331, 121.4870, 0, 9.0, 0, 0, '09:00-17:00', ',1,2,');
INSERT INTO sg_item VALUES (8, 'site', '市动物园', '动物园', '西区', 'cg/icon/site.png', 31.2516, 121.4557, 2, 8.2, 0, 0, '07:30-17:00', ',2,');
INSERT INTO sg_item VALUES (9, 'site', '科技馆', '博物馆', '东区', 'cg/icon/site.png', 31.2828, 121.4820, 2, 8.8, 0, 0, '09:30-17:00', ',2,');
INSERT INTO sg_item VALUES (10, 'site', '西山森林公园', '山岳', '西区', 'cg/icon/site.png', 31.2766, 121.3803, 2, 8.7, 0, 0, '06:00-18:30', ',3,4,');
INSERT INTO sg_item VALUES (11, 'site', '旧园遗址公园', '园林', '西区', 'cg/icon/site.png', 31.2846, 121.4352, 2, 8.5, 0, 0, '07:00-19:00', ',1,4,');
INSERT INTO sg_item VALUES (12, 'site', '古钟寺', '宗教寺庙', '东区', 'cg/icon/site.png', 31.2541, 121.4948, 2, 8.6, 0, 0, '09:00-16:30', ',1,');
INSERT INTO sg_item VALUES (13, 'site', '老城水街', '历史街区', '中心区', 'cg/icon/site.png', 31.2506, 121.4788, 0, 8.5, 0, 0, '00:00-24:00', ',1,3,');
INSERT INTO sg_item VALUES (14, 'site', '滨江森林公园', '公园', '东区', 'cg/icon/site.png', 31.2891, 121.4803, 0, 8.6, 0, 0, '06:00-21:00', ',2,4,');
INSERT INTO sg_item VALUES (21, 'restaurant', '老街烤鸭馆', '烤鸭', '中心区', 'cg/icon/restaurant.png', 31.2426, 121.4948, 6, 9.0, 1, 0, '11:00-21:30', ',1,3,');
INSERT INTO sg_item VALUES (22, 'restaurant', '城南涮肉坊', '火锅', '南区', 'cg/icon/restaurant.png', 31.2286, 121.4848, 5, 8.7, 0, 0, '11:00-22:00', ',1,2,');
INSERT INTO sg_item VALUES (23, 'restaurant', '水街小吃铺', '小吃', '中心区', 'cg/icon/restaurant.png', 31.2491, 121.4878, 2, 8.3, 0, 0, '09:00-22:00', ',1,2,');
INSERT INTO sg_item VALUES (24, 'restaurant', '西区川味馆', '川菜', '西区', 'cg/icon/restaurant.png', 31.2356, 121.4733, 4, 8.4, 0, 0, '11:00-22:00', ',1,3,');
INSERT INTO sg_item VALUES (25, 'restaurant', '江景西餐厅', '西餐', '东区', 'cg/icon/restaurant.png', 31.2476, 121.5138, 7, 8.6, 0, 0, '11:30-23:00', ',3,');
INSERT INTO sg_item VALUES (26, 'restaurant', '湖畔餐厅', '本帮菜', '北区', 'cg/icon/restaurant.png', 31.2516, 121.4778, 6, 8.8, 0, 0, '11:00-23:00', ',3,4,');
INSERT INTO sg_item VALUES (27, 'restaurant', '大学路家常菜', '家常菜', '西区', 'cg/icon/restaurant.png', 31.2771, 121.4553, 3, 8.1, 0, 0, '10:30-21:30', ',2,4,');
INSERT INTO sg_item VALUES (28, 'restaurant', '东区粤菜馆', '粤菜', '东区', 'cg/icon/restaurant.png', 31.2751, 121.4903, 5, 8.5, 0, 0, '11:00-21:30', ',2,');
INSERT INTO sg_item VALUES (29, 'restaurant', '步行街小吃城', '小吃', '中心区', 'cg/icon/restaurant.png', 31.2376, 121.4917, 2, 8.0, 0, 0, '09:00-22:00', ',1,2,');
INSERT INTO sg_item VALUES (30, 'restaurant', '西山农家院', '家常菜', '西区', 'cg/icon/restaurant.png', 31.2781, 121.3837, 3, 8.2, 0, 0, '10:00-20:00', ',4,');
INSERT INTO sg_item VALUES (31, 'restaurant', '中心素食馆', '素食', '中心区', 'cg/icon/restaurant.png', 31.2351, 121.5162, 5, 8.3, 0, 0, '11:00-21:00', ',3,4,');
INSERT INTO sg_item VALUES (41, 'hotel', '步行街商务酒店', '商务酒店', '中心区', 'cg/icon/hotel.png', 31.2381, 121.4913, 6, 8.5, 0, 0, '00:00-24:00', ',1,2,');
INSERT INTO sg_item VALUES (42, 'hotel', '老城客栈', '客栈', '中心区', 'cg/icon/hotel.png', 31.2291, 121.4838, 4, 8.7, 0, 0, '00:00-24:00', ',1,3,');
INSERT INTO sg_item VALUES (43, 'hotel', '江景酒店', '高档酒店', '东区', 'cg/icon/hotel.png', 31.2356, 121.5153, 9, 9.0, 0, 0, '00:00-24:00', ',3,');
INSERT INTO sg_item VALUES (44, 'hotel', '西山青年旅舍', '青年旅舍', '西区', 'cg/icon/hotel.png', 31.2796, 121.3912, 2, 8.0, 0, 0, '00:00-24:00', ',4,');
INSERT INTO sg_item VALUES (51, 'shopping', '中心步行街', '步行街', '中心区', 'cg/icon/shopping.png', 31.2371, 121.4917, 0, 8.6, 0, 0, '09:00-22:00', ',1,2,');
INSERT INTO sg_item VALUES (52, 'shopping', '西区商场', '商场', '西区', 'cg/icon/shopping.png', 31.2356, 121.4737, 0, 8.3, 0, 0, '09:00-22:00', ',3,');
INSERT INTO sg_item VALUES (53, 'shopping', '小商品市场', '市场', '东区', 'cg/icon/shopping.png', 31.2346, 121.5078, 0, 7.9, 0, 0, '09:30-21:00', ',1,');
INSERT INTO sg_item VALUES (54, 'shopping', '古玩市场', '古玩市场', '南区', 'cg/icon/shopping.png', 31.2176, 121.5147, 0, 8.2, 0, 0, '08:30-18:00', ',1,4,');
INSERT INTO sg_item VALUES (55, 'shopping', '江滨商业街', '商场', '东区', 'cg/icon/shopping.png', 31.2471, 121.5132, 0, 8.4, 0, 0, '10:00-22:00', ',3,');
INSERT INTO sg_item VALUES (56, 'shopping', '小巷商铺', '小巷商铺', '中心区', 'cg/icon/shopping.png', 31.2491, 121.4878, 0, 8.1, 0, 0, '09:00-22:00', ',2,3,');
INSERT INTO sg_item VALUES (61, 'fun', '老街茶馆', '茶馆', '中心区', 'cg/icon/fun.png', 31.2296, 121.4828, 5, 8.6, 0, 0, '10:00-22:00', ',1,');
INSERT INTO sg_item VALUES (62, 'fun', '水街酒吧街', '酒吧', '中心区', 'cg/icon/fun.png', 31.2511, 121.4783, 6, 8.3, 0, 0, '18:00-02:00', ',3,');
INSERT INTO sg_item VALUES (63, 'fun', '杂技剧场', '剧场', '南区', 'cg/icon/fun.png', 31.2236, 121.4843, 5, 8.7, 0, 0, '17:00-21:00', ',1,2,');
INSERT INTO sg_item VALUES (64, 'fun', '海洋馆', '水族馆', '西区', 'cg/icon/fun.png', 31.2526, 121.4543, 6, 8.5, 0, 0, '09:00-17:30', ',2,');
INSERT INTO sg_item VALUES (65, 'fun', '欢乐乐园', '游乐园', '东区', 'cg/icon/fun.png', 31.2136, 121.5337, 7, 8.6, 0, 0, '09:30-22:00', ',2,3,');
INSERT INTO sg_item VALUES (66, 'fun', '旧厂艺术区', '艺术区', '东区', 'cg/icon/fun.png', 31.2726, 121.5337, 0, 8.4, 0, 0, '10:00-18:00', ',3,4,');
INSERT INTO sg_item VALUES (67, 'fun', '江滨夜跑绿道', '户外', '东区', 'cg/icon/fun.png', 31.3156, 121.5563, 0, 7.8, 0, 0, '00:00-24:00', ',4,');
