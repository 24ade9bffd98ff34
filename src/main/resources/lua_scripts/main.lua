-- The entry the host calls once a frame with the recognised cards, the areas, the game settings
-- and the state this function returned for the frame before.
function main(input)
  local strategy = GameLogic.strategy(input)
  local state = LuaState.load(input.state)
  local grouped = AreaProcessor.group(input)
  local events = {}
  local hand_seen = AreaProcessor.observed(input, AreaProcessor.HAND_AREA)
  local hand = grouped[AreaProcessor.HAND_AREA] or {}
  if hand_seen and GameLogic.is_new_deal(state, hand) then
    state = LuaState.reset_game(state)
    events[#events + 1] = { name = "new_game" }
  end
  GameLogic.track_plays(state, grouped, input, events)
  if hand_seen then
    GameLogic.track_deal(state, hand, strategy)
  end
  return {
    state = state,
    display = GameLogic.display(state, input, strategy),
    events = events,
    needs_black_screen_check = #(input.recognized_pts or {}) == 0,
    diagnostics = { lua_strategy = strategy.name },
  }
end
